/*
 * Label, description and validation settings for one field, all with defaults.
 */
package com.fenlavo.brandintegrity.models

class FormField(var label: String? = null, var description: String? = null, var required: Boolean = false, var maximum: Int? = null, var show: Boolean = false) {
}
