/*
 * Holds the like, share and comment counts for one activity.
 */
package com.fenlavo.brandintegrity.models

class ActivityStatistics(var likesCount: Int, var sharesCount: Int, var commentsCount: Int)
