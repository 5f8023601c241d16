/*
 * Request body carrying the single code string for code activation.
 */
package com.fenlavo.brandintegrity.models.request

class ActivationCodeReq(
        var code: String
)
