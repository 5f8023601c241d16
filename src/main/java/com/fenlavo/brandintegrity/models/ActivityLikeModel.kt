/*
 * Holds a user's like on an activity. getSafeModel turns a null dateCreated into "" in place, and
 * dateCreatedAsDate parses it with BIDateUtils.
 */
package com.fenlavo.brandintegrity.models

import com.fenlavo.brandintegrity.comms.BIDateUtils
import java.util.Date

class ActivityLikeModel(var id: String, var user: SimpleUserModel, var dateCreated: String?)
{
	fun getSafeModel(): ActivityLikeModel
	{
		dateCreated = if (dateCreated == null) "" else dateCreated
		
		return this
	}
	
	val dateCreatedAsDate: Date?
		get() = BIDateUtils.dateFromString(dateCreated)
}
