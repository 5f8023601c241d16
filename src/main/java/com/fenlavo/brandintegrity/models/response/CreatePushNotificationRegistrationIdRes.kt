/*
 * Holds the single registration ID of a push notification registration.
 */
package com.fenlavo.brandintegrity.models.response

class CreatePushNotificationRegistrationIdRes(var registrationId: String)
