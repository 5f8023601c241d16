/*
 * Pairs a recipient with their reviewer, a status code, a rating id and the reviewer's comments.
 * PostReviewStatus.get turns codes 0..3 into constants and any other code into null.
 */
package com.fenlavo.brandintegrity.models

class PostRecipientModel(
    var postRecipient: BaseUserModel,
    var reviewer: BaseUserModel,
    var status: Int,
    var ratingId: Int,
    var reviewerCommentToAuthor: String,
    var reviewerCommentToRecipient: String,
    var isCommentPublic: Boolean) {

    enum class PostReviewStatus(var rawValue: Int) {
        pending(0),
        published(1),
        returned(2),
        partiallyPublished(3);

        companion object {
            fun get(value: Int) =   when(value){
                0 -> pending
                1 -> published
                2 -> returned
                3 -> partiallyPublished
                else -> null
            }
        }
    }
}
