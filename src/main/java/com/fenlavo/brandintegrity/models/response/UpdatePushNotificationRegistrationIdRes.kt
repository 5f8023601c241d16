/*
 * Response model holding a registration id and expiration time as strings.
 */
package com.fenlavo.brandintegrity.models.response

class UpdatePushNotificationRegistrationIdRes(
		var registrationId: String,
		var expirationTime: String) {

}
