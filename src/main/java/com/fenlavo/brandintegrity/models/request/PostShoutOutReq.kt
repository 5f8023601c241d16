/*
 * Request body for posting a shout-out: description, date, image, recipient ids and optional
 * media. id starts null and is set only by later assignment.
 */
package com.fenlavo.brandintegrity.models.request

import com.fenlavo.brandintegrity.models.PostRecognitionMediaModel

class PostShoutOutReq(
        var formId: String?,
        var imageUrl: String,
        var description: String,
        var dateDelivered: String,
        var recipients: List<String>,
        Media: PostRecognitionMediaModel?
) {
    var Media = Media
    var id: String? = null
}
