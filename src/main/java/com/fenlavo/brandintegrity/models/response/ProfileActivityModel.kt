/*
 * Describes one profile activity entry with text fields, an actionable flag and an Int type that
 * defaults to 0.
 */
package com.fenlavo.brandintegrity.models.response

class ProfileActivityModel (
        var activityId: String,
        var activityLink: String,
        var title: String,
        var description: String,
        var date: String,
        var summary: String,
        var summaryReplaces: List<String>,
        var isActionable: Boolean,
        var type : Int = 0
)
