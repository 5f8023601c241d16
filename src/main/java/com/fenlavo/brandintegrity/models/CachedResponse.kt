/*
 * Holds a fetched response body with its URL and the time it was last fetched.
 */
package com.fenlavo.brandintegrity.models

import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.emoba.utils.EMDateUtils
import java.util.Date

class CachedResponse(var response: String, var url: String, var lastFetchedDate: Date) {
    /**
     * Parses the timestamp string with the shared date format, then delegates to the primary
     * constructor.
     */
    constructor(resJson: String, url: String, lastUpdated: String) : this(
        resJson,
        url,
        EMDateUtils.dateFromString(lastUpdated, BIDateUtils.dateFormat)
    )
}
