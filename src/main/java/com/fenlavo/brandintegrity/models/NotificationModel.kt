/*
 * Turns a NotificationRes into a mutable notification entry. The secondary constructor maps the
 * response's description to subtitle, parses dateCreated through BIDateUtils and converts the
 * integer type code through NotificationType.get. The selected flag is not a constructor argument
 * and starts false on every new instance.
 */
package com.fenlavo.brandintegrity.models

import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.brandintegrity.models.response.NotificationRes
import java.util.Date

class NotificationModel(var id: String,
                        var title: String,
                        var subtitle: String,
                        var date: Date,
                        var relatedItemId: String?,
                        var type: NotificationType?,
                        var isNew: Boolean) {

    var selected: Boolean = false

    constructor(notification: NotificationRes) : this(notification.id,
        notification.title,
        notification.description,
        BIDateUtils.dateFromString(notification.dateCreated),
        notification.relatedItemId,
        NotificationType.get(notification.type),
        notification.isNew)

    enum class NotificationType(var rawValue: Int) {
        ReviewPost(0),
        PublishedPost(1),
        ReturnedPost(2),
        NoLink(3),
        AchievementEarned(4),
        PointsEarned(5),
        Recognized(6),
        Comment(7),
        Survey(8),
        TicketAssigned(9),
        PostLiked(10);

        companion object {
            /**
             * Maps a raw code back to its constant through an explicit when, which is why type is
             * nullable: codes outside 0..10 give null. A new constant also needs its own branch
             * here, or its code, for example 11, would come back as null.
             */
            fun get(value: Int): NotificationType? {
                return when (value) {
                    0 -> NotificationType.ReviewPost
                    1 -> NotificationType.PublishedPost
                    2 -> NotificationType.ReturnedPost
                    3 -> NotificationType.NoLink
                    4 -> NotificationType.AchievementEarned
                    5 -> NotificationType.PointsEarned
                    6 -> NotificationType.Recognized
                    7 -> NotificationType.Comment
                    8 -> NotificationType.Survey
                    9 -> NotificationType.TicketAssigned
                    10 -> NotificationType.PostLiked
                    else -> null
                }
            }
        }
    }

}
