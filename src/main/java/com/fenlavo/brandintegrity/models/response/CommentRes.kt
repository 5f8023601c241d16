/*
 * Wraps a single activity comment; it does not extend BaseRes.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.ActivityCommentModel

class CommentRes(var comment: ActivityCommentModel) {
}
