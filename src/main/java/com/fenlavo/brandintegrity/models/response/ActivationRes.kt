/*
 * Adds the activated user's info, read from the "UserInfo" JSON key, to WebSession's fields.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.WebSession
import com.google.gson.annotations.SerializedName

class ActivationRes(@SerializedName("UserInfo") var userInfo: UserRes ?= null) : WebSession()
