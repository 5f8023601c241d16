/*
 * Open, mutable user record: required id and name, optional picture and profile links.
 */
package com.fenlavo.brandintegrity.models

open class BaseUserModel (
    var id: String,
    var displayName: String,
    var profilePictureUrl: String? = null,
    var profileLink: String? = null
) {
}
