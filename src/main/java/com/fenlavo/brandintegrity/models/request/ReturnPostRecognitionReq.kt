/*
 * Request body naming a recognition by id, with its fields, categories and a comment to the
 * author.
 */
package com.fenlavo.brandintegrity.models.request

class ReturnPostRecognitionReq
(
    var id: String,
    var title: String,
    var description: String,
    var dateDelivered: String,
    var imageUrl: String,
    var categories: List<String>,
    var commentToAuthor: String
)
{

}
