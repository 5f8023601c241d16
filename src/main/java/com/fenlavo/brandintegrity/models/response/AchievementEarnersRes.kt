/*
 * Lists the users who earned an achievement, alongside the status fields inherited from BaseRes.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.BaseUserModel

class AchievementEarnersRes(
    var earners: List<BaseUserModel>
) : BaseRes()
