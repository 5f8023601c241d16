/*
 * Holds one achievement as received. formatDate must be called to turn the lastEarned text into
 * lastEarnedDate, which stays null when the text is missing or cannot be parsed.
 */
package com.fenlavo.brandintegrity.models.response

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AchievementModel(
    var id: String?,
    var name: String?,
    var description: String?,
    var iconUrl: String?,
    var difficulty: Int?,
    var lastEarned: String?,
    var lastEarnedDate: Date?,
    var timesEarned: Int?,
    var progress: Int ?= null
) {
    fun formatDate() {
        if(lastEarned == null) {
            lastEarnedDate = null
            return
        }

        // The regex keeps only the first three fractional-second digits, so ".1234567Z" becomes
        // ".123Z" before parsing against the millisecond pattern.
        try {
            // 'Z' is a literal, so the server's UTC is set as the zone.
            lastEarnedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(lastEarned!!.replace(Regex("(\\.\\d{3})\\d+"), "\$1"))
        }
        catch (e: ParseException) {
            lastEarnedDate = null
            e.printStackTrace()
        }
    }
}
