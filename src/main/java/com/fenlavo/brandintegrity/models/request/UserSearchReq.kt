/*
 * Carries search terms with an optional offset and limit, either of which may be null.
 */
package com.fenlavo.brandintegrity.models.request

class UserSearchReq(
    var searchTerms: String,
    var offset: Int?,
    var limit: Int?)
