/*
 * Pairs the current password with the new one so both travel together.
 */
package com.fenlavo.brandintegrity.models.request

class UpdatePasswordReq(
    var CurrentPassword: String,
    var NewPassword: String)
