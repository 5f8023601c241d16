/*
 * A page of feed items at an offset, with an optional count that may stay null.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.ActivityFeedItem

class ActivityListRes(
    var activities: List<ActivityFeedItem>,
    var offset: Int,
    var count: Int ?= null): BaseRes()
