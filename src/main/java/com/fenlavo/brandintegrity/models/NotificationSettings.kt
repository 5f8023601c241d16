/*
 * Groups the email, phone number and SMS opt-in flag used for notifications.
 */
package com.fenlavo.brandintegrity.models

class NotificationSettings(
    var email:String,
    var phoneNumber:String,
    var receiveSMS:Boolean) {
}
