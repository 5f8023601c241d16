/*
 * Name and value of one form request parameter, both nullable.
 */
package com.fenlavo.brandintegrity.models

class FormRequestPair(
    var paramName: String?,
    var paramValue: String?) {
}
