/*
 * Pairs an attribute definition's ID with the new value to set for it.
 */
package com.fenlavo.brandintegrity.models.request

class UpdateUserDataAttributeModel(
    var AttributeDefinitionId: String,
    var NewValue: String)
