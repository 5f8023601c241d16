/*
 * Holds one notification's data; isNew is the only property with a default, false.
 */
package com.fenlavo.brandintegrity.models.response

class NotificationRes(
     var id: String,
     var title: String,
     var description: String,
     var dateCreated: String,
     var isNew: Boolean = false,
     var type: Int,
     var relatedItemId: String

)
