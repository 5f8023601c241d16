/*
 * Sorts a raw array of profile attributes into ten named properties. Attributes is private and is
 * read only by loadData, which assigns each entry whose AttributeDefinitionName matches a fixed
 * label to the matching property. Call loadData after Attributes is filled; until then, every
 * named property holds its blank default model.
 */
package com.fenlavo.brandintegrity.models.response

class ProfileAttributeRes : BaseRes() {

    private var Attributes: Array<ProfileAttributeModel>? = null

    /**
     * Each property starts as its own blank model, so reads never return null even when a label is
     * missing from the data.
     */
    var firstName: ProfileAttributeModel = ProfileAttributeModel()
    var lastName: ProfileAttributeModel = ProfileAttributeModel()
    var email: ProfileAttributeModel = ProfileAttributeModel()
    var username: ProfileAttributeModel = ProfileAttributeModel()
    var uniqueId: ProfileAttributeModel = ProfileAttributeModel()
    var managerId: ProfileAttributeModel = ProfileAttributeModel()
    var location: ProfileAttributeModel = ProfileAttributeModel()
    var department: ProfileAttributeModel = ProfileAttributeModel()
    var phoneNumber: ProfileAttributeModel = ProfileAttributeModel()
    var displayName: ProfileAttributeModel = ProfileAttributeModel()

    /**
     * Does nothing when Attributes is null. Entries with unmatched names are skipped, and a
     * repeated label keeps the later entry: two "Email" entries leave email set to the second one.
     */
    fun loadData() {

        Attributes?.let {

            for (option in it) {

                // Matching is exact and case-sensitive, so "email" or "Email " would not set
                // email.
                when(option.AttributeDefinitionName){

                    "Department" -> {
                        department = option
                    }

                    "Phone Number" -> {
                        phoneNumber = option
                    }

                    "Last Name" -> {
                        lastName = option
                    }

                    "Username" -> {
                        username = option
                    }

                    "Email" -> {
                        email = option
                    }

                    "Manager Id" -> {
                        managerId = option
                    }

                    "Unique Id" -> {
                        uniqueId = option
                    }

                    "Display Name" -> {
                        displayName = option
                    }

                    "First Name" -> {
                        firstName = option
                    }

                    "Location" -> {
                        location = option
                    }
                }
            }

        }
    }
}
