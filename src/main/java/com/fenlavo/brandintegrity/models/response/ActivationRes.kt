package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.WebSession

/**
 * Extends WebSession rather than BaseRes; UserInfo defaults to null.
 */
class ActivationRes( var UserInfo: UserRes ?= null) : WebSession()
