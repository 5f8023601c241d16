/*
 * Returns regular and discretionary achievements as two separate lists.
 */
package com.fenlavo.brandintegrity.models.response

class AchievementsRes(
    var achievements: List<AchievementModel>,
    var discretionaryAchievements: List<AchievementModel>)
