/*
 * One page of notifications, with offset, count and total unread, extending BaseRes.
 */
package com.fenlavo.brandintegrity.models.response

class NotificationListRes(
    var notifications: List<NotificationRes>,
    var offset: Int,
    var count: Int,
    var totalUnread: Int
): BaseRes()
