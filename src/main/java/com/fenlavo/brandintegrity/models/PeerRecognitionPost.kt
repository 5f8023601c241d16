/*
 * Holds a recognition post with its recipients, categories and media, and builds display values
 * from them. The date getter parses dateDelivered on every read. The two string builders join
 * display names with a comma and a space. getSafeModel changes the instance in place and returns
 * that same object.
 */
package com.fenlavo.brandintegrity.models

import android.text.TextUtils
import com.fenlavo.brandintegrity.comms.BIDateUtils
import java.util.Date

class PeerRecognitionPost(
    var id: String,
    var formId: String,
    var title: String,
    var description: String,
    var dateDelivered: String,
    var dateModified: String,
    var imageUrl: String,
    var bodyImageUrl: String,
    var status: Int,
    var authorId: String,
    var authorDisplayName: String,
    var recipients: List<PostRecipientModel>,
    var categories: List<Category>,
    var media: RecognitionMediaModel) {

    /**
     * Parsed again on each access, so a later change to dateDelivered shows up here.
     */
    val date: Date?
        get() {
            return if (dateDelivered != null) BIDateUtils.dateFromString(dateDelivered) else null
        }

    /**
     * Keeps the order of the recipient list, and an empty list gives an empty string.
     */
    fun getRecipientString(): String {
        return TextUtils.join(", ", this.recipients.map { recipient -> recipient.postRecipient.displayName })
    }

    fun getReviewersString(): String {
        var reviewerNames: MutableList<String> = arrayListOf<String>()
        var uniqueRecipients = this.recipients.filter { recipient ->
            !(recipient.reviewer != null && reviewerNames.contains(
                recipient.reviewer.displayName
            ))
        }
        // Names are added in the order they are first seen, and a repeated name is added only
        // once. For example, reviewers A, B, A give "A, B".
        uniqueRecipients.forEach { postRecipient ->
            postRecipient.reviewer?.let {
                if (!reviewerNames.contains(it.displayName)) {
                    reviewerNames.add(it.displayName)
                }
            }
        }

        // Without any reviewer the author is shown instead
        if (reviewerNames.count() == 0) {
            reviewerNames.add(authorDisplayName)
        }

        return TextUtils.join(", ", reviewerNames)
    }


    // Replaces missing values with empty strings
    fun getSafeModel() : PeerRecognitionPost {
        this.title = this.title ?: ""
        this.description = this.description ?: ""
        this.dateDelivered = this.dateDelivered ?: ""
        this.dateModified = this.dateModified ?: ""
        this.imageUrl = this.imageUrl ?: ""
        this.bodyImageUrl = this.bodyImageUrl ?: ""
        this.authorId = this.authorId ?: ""
        this.authorDisplayName = this.authorDisplayName ?: ""
        return this
    }

}
