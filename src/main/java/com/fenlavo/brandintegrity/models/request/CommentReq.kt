/*
 * Request body holding the text of a single comment.
 */
package com.fenlavo.brandintegrity.models.request

class CommentReq(
        var commentText: String
)
