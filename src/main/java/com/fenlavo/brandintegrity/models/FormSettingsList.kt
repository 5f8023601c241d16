/*
 * Wraps a list of form settings and finds entries by id or by type code; each lookup returns the
 * first match, or null.
 */
package com.fenlavo.brandintegrity.models

import com.fenlavo.brandintegrity.models.response.FormSettingsRes

class FormSettingsList (var formSettings: List<FormSettingsRes>){
    fun getByFormId(id: String?) : FormSettingsRes? {
        // A null id returns null without scanning the list.
        return id?.let { formSettings.firstOrNull { x -> x.id == id } }
    }

    // form type 0
    fun getPRSettings() : FormSettingsRes? {
        return formSettings.firstOrNull { x -> x.type == 0 }
    }

    // form type 7
    fun getSOSettings() : FormSettingsRes? {
        return formSettings.firstOrNull { x -> x.type == 7 }
    }

}
