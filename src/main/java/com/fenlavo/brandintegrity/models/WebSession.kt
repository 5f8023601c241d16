package com.fenlavo.brandintegrity.models

/**
 * Stores access and refresh tokens, both null unless passed in.
 */
open class WebSession(accessToken: String? = null, refreshToken: String? = null) : BaseModel()  {

  var AccessToken : String? = accessToken
  var RefreshToken : String? = refreshToken

}
