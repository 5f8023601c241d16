/*
 * Holds basic user fields; displayName joins first and last name with one space.
 */
package com.fenlavo.brandintegrity.models

class User(
    var userId: String,
    var email: String,
    var firstName: String,
    var lastName: String
) {

    fun displayName(): String {
        return "$firstName $lastName"
    }
}
