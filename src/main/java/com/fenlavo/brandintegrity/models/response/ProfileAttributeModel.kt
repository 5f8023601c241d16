/*
 * Holds one profile attribute; every property starts as false or empty text until it is assigned.
 */
package com.fenlavo.brandintegrity.models.response

class ProfileAttributeModel {

    var IsEditable : Boolean = false
    var AttributeDefinitionId : String = ""
    var AttributeDefinitionName : String = ""
    var Value : String = ""

}
