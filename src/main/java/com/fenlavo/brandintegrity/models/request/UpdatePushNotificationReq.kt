/*
 * Wraps a push handle; Platform starts as "fcm" on every new instance but can be changed or
 * nulled.
 */
package com.fenlavo.brandintegrity.models.request

class UpdatePushNotificationReq(
    var Handle: String
) {
    var Platform: String? = "fcm"
}
