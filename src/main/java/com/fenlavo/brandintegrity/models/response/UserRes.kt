package com.fenlavo.brandintegrity.models.response

/**
 * Class to represent the User response.
 */
class UserRes(
		var UserId: String) {

}
