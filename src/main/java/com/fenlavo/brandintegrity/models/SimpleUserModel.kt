/*
 * Extends BaseUserModel with an active flag, name parts, email and two optional display strings,
 * and can turn its null text fields into empty strings.
 */
package com.fenlavo.brandintegrity.models

class SimpleUserModel(
    Id : String,
    var active : Boolean,
    var firstName : String?,
    var lastName : String?,
    DisplayName: String,
    imageUrl: String? = null,
    var email : String?
) : BaseUserModel(Id, DisplayName, imageUrl, null) {

    var dropDownText : String? = null
    var userDisplayName : String? = null

    // Replaces null properties of this object with empty strings
    fun getSafeModel() : SimpleUserModel {
        id = id ?: ""
        firstName = firstName ?: ""
        lastName = lastName ?: ""
        userDisplayName = userDisplayName ?: ""
        dropDownText = dropDownText ?: ""
        email = email ?: ""

        // Returns this same instance, changed in place, not a copy; imageUrl stays as it was.
        return this
    }
}
