/*
 * Request body for posting a recognition: text, delivery date, image, recipient ids and optional
 * categories and media. The secondary constructor is for callers that have only recipient ids, and
 * it leaves recipientModels null.
 */
package com.fenlavo.brandintegrity.models.request

import com.fenlavo.brandintegrity.models.BaseUserModel
import com.fenlavo.brandintegrity.models.PostRecognitionMediaModel

class PostRecognitionReq(
        var formId: String?,
        var title: String,
        var description: String,
        var dateDelivered: String,
        var imageUrl: String,
        var recipients: List<String>,
        var recipientModels: List<BaseUserModel>?,
        var categories: List<String>?,
        Media: PostRecognitionMediaModel?
) {
    /**
     * Media keeps the parameter's capitalized name. id starts null and neither constructor sets
     * it.
     */
    var Media = Media
    var id: String? = null

    /**
     * Unlike the primary constructor, this one requires a non-null formId.
     */
    constructor(
            formId: String,
            title: String,
            description: String,
            dateDelivered: String,
            imageUrl: String,
            recipients: List<String>,
            categories: List<String>?,
            Media: PostRecognitionMediaModel?
    ) : this(formId, title, description, dateDelivered, imageUrl, recipients, null, categories, Media)
}
