/*
 * Pairs a BaseUserModel with lifetime points, default 0, and a profile attribute string, default
 * empty.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.BaseUserModel

class ProfileDirectReportModel (
    var metaUser: BaseUserModel,
    var lifetimePoints: Int = 0,
    var profileAttribute: String = ""
)
