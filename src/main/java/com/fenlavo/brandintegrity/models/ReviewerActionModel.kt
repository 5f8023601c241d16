/*
 * Groups a recipient, reviewer, review status and post into one record.
 */
package com.fenlavo.brandintegrity.models

class ReviewerActionModel(
    var recipient: BaseUserModel,
    var reviewer: BaseUserModel,
    var status: PostRecipientModel.PostReviewStatus,
    var post : PeerRecognitionPost
) {}
