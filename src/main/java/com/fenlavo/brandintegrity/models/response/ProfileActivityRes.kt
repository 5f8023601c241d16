/*
 * Carries one page of activity entries with its offset; totalCount may be null and defaults to
 * null.
 */
package com.fenlavo.brandintegrity.models.response

class ProfileActivityRes(
        var activity: List<ProfileActivityModel>,
        var offset: Int,
        var totalCount: Int? = null
)
