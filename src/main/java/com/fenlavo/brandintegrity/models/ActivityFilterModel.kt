/*
 * Filters sort by name with case-sensitive String.compareTo; id and isDefault play no part.
 */
package com.fenlavo.brandintegrity.models

class ActivityFilterModel(var id: String, var name: String, var isDefault: Boolean = false) : Comparable<ActivityFilterModel>
{
	override operator fun compareTo(other: ActivityFilterModel): Int
	{
		return this.name.compareTo(other.name)
	}
}
