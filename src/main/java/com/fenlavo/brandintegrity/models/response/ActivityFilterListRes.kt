/*
 * Wraps the list of available activity filters; unlike most of these responses, it does not extend
 * BaseRes.
 */
package com.fenlavo.brandintegrity.models.response

import com.fenlavo.brandintegrity.models.ActivityFilterModel

class ActivityFilterListRes(var activityFilters: List<ActivityFilterModel>) {
}
