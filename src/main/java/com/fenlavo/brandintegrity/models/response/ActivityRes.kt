/*
 * Wraps a single activity feed item together with the BaseRes status fields.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.ActivityFeedItem

class ActivityRes(
    var activity: ActivityFeedItem
) : BaseRes()
