/*
 * Ties a SimpleUserModel to an activity through raw integer role and status codes. The nested
 * enums map those codes to Author, Recipient or Reviewer and to AwaitingReview or Reviewed; any
 * other code maps to null. The companion helpers scan a list of these entries to collect
 * recipients or to find a user by role.
 */
package com.fenlavo.brandintegrity.models

import android.text.TextUtils
import com.annimon.stream.Stream

class ActivityUserModel(var userType: Int = 0, var status: Int = 0, var user: SimpleUserModel)
{
	
	enum class ActivityUserType(var rawValue: Int)
	{
		Author(0), Recipient(1), Reviewer(2);
		
		companion object
		{
			operator fun get(value: Int): ActivityUserType? = when (value)
			{
				0    -> Author
				1    -> Recipient
				2    -> Reviewer
				else -> null
			}
		}
	}
	
	enum class ActivityUserStatus(var rawValue: Int)
	{
		AwaitingReview(0), Reviewed(1);
		
		companion object
		{
			operator fun get(value: Int): ActivityUserStatus? = when (value)
			{
				0    -> AwaitingReview
				1    -> Reviewed
				else -> null
			}
		}
	}
	
	val userTypeEnum: ActivityUserType?
		get() = ActivityUserType.get(userType)
	
	
	val statusEnum: ActivityUserStatus?
		get() = ActivityUserStatus.get(status)
	
	companion object
	{
		fun getRecipients(activityUsers: List<ActivityUserModel>): List<SimpleUserModel>
		{
			val list = mutableListOf<SimpleUserModel>()
			
			for(model in activityUsers)
			{
				if(model.userTypeEnum == ActivityUserType.Recipient)
				{
					list.add(model.user)
				}
			}
			
			return list
		}
		
		// Joins the recipients' displayName values with a bare comma, so recipients A and B give
		// "A,B" and no recipients gives an empty string.
		fun getRecipientsDisplayNameList(activityUsers: List<ActivityUserModel>): String
		{
			return TextUtils.join(",", Stream.of(getRecipients(activityUsers)).map { it.displayName }.toArray())
		}
		
		// Returns the user of the first entry whose code maps to userType, and null when none
		// does. Later entries with the same role are ignored.
		fun getUserForActivityUserType(activityUsers: List<ActivityUserModel>, userType: ActivityUserType): SimpleUserModel?
		{
			for(model in activityUsers)
			{
				if(model.userTypeEnum == userType)
				{
					return model.user
				}
			}
			
			return null
		}
	}
}
