/*
 * Holds a recognition post under review, with separate comments to its author and recipient and a
 * flag for whether the recipient comment is public.
 */
package com.fenlavo.brandintegrity.models.request

class ReviewPostRecognitionReq(
    var id: String,
    var title: String,
    var description: String,
    var dateDelivered: String,
    var imageUrl: String,
    var categories: List<String>,
    var commentToAuthor: String,
    var commentToRecipient: String,
    var isCommentToRecipientPublic: Boolean)
