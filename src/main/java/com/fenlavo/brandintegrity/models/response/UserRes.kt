package com.fenlavo.brandintegrity.models.response

import com.google.gson.annotations.SerializedName

/**
 * Class to represent the User response.
 */
class UserRes(
		@SerializedName("UserId") var userId: String) {

}
