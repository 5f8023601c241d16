/*
 * Shared outcome fields for responses: success defaults to false, while the error code, messages
 * and token default to null.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.BaseModel

open class BaseRes: BaseModel() {
    var success: Boolean = false
    var errorCode: Int? = null
    var message: String? = null
    var errorMessage: String? = null
    var token: String? = null
}
