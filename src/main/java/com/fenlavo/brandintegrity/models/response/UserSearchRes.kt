/*
 * Response model wrapping a list of SimpleUserModel entries and extending BaseRes.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.SimpleUserModel

class UserSearchRes(
		var searchUsers: List<SimpleUserModel>) : BaseRes() {

}
