/*
 * Describes one like: its id, creation date text and liking user.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.BaseUserModel

class LikeRes(var id: String,
               var dateCreated: String,
               var user: BaseUserModel)
