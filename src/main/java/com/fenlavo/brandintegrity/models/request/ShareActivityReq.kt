/*
 * Lists the IDs of users to share an activity with, plus one comment for all of them.
 */
package com.fenlavo.brandintegrity.models.request

class ShareActivityReq(
    var userIds: List<String>,
    var comment: String)
