package com.fenlavo.brandintegrity.models

import com.fenlavo.brandintegrity.comms.BIDateUtils
import java.util.Date

class ActivityCommentModel
{
	var id: String = ""
	var commentText: String = ""
	var user: SimpleUserModel? = null
	
	//!!!!may want to have the date auto convert to a date at some point
	var dateCreated: String = ""
	var isPublic: Boolean = false
	
	fun getSafeModel(): ActivityCommentModel
	{
		// The fields are declared non-null, but values set from outside Kotlin can still be null.
		// These checks turn such nulls into empty strings.
		dateCreated = if (dateCreated == null) "" else dateCreated
		commentText = if (commentText == null) "" else commentText
		user = if (user != null) user!!.getSafeModel() else null
		
		return this
	}
	
	val dateCreatedAsDate: Date?
		get() = BIDateUtils.dateFromString(dateCreated)
	
	
	companion object
	{
		private const val TAG = "ActivityCommentModel"
	}
}
