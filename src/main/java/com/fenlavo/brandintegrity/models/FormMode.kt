/*
 * Whether a form is adding a new entry or editing an existing one.
 */
package com.fenlavo.brandintegrity.models

enum class FormMode {
    Adding,
    Editing
}
