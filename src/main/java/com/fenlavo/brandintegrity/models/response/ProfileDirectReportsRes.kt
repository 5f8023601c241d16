/*
 * Returns one page of direct reports with its offset and count, and extends BaseRes.
 */
package com.fenlavo.brandintegrity.models.response

class ProfileDirectReportsRes(
     var users: List<ProfileDirectReportModel>,
     var offset: Int,
     var count: Int
) :
    BaseRes()
