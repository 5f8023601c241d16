/*
 * Holds one activity feed post as it arrives from the data layer, with its date kept as a string
 * that formattedDate parses through BIDateUtils. getSafeModel fills the nullable text fields and
 * media in place so display code can read them without null checks. The companion builds a feed
 * item from a PeerRecognitionPost.
 */
package com.fenlavo.brandintegrity.models

import com.fenlavo.brandintegrity.comms.BIDateUtils
import java.util.Date

class ActivityFeedItem(//!!!!may want to have the date auto convert to a date at some point
		var id: String, var formId: String, var date: String?, var status: String?, var summary: String?,
		var description: String?, var imageUrl: String?, var showOnFeed: Boolean, var hasLinkPreview: Boolean,
		var statistics: ActivityStatistics, var categories: List<Category>, var comments: MutableList<ActivityCommentModel>,
		var likes: MutableList<ActivityLikeModel>, var activityUsers: List<ActivityUserModel>, var media: RecognitionMediaModel?) :
	BaseModel()
{
	val formattedDate: Date?
		get() = BIDateUtils.dateFromString(date)
	
	/**
	 * Mutates this instance and returns it rather than a copy, so the caller's reference and the
	 * result are the same object; the list fields and statistics are left untouched.
	 */
	fun getSafeModel(): ActivityFeedItem
	{
		date = if (date == null) "" else date
		status = if (status == null) "" else status
		summary = if (summary == null) "" else summary
		description = if (description == null) "" else description
		imageUrl = if (imageUrl == null) "" else imageUrl
		// A null media becomes a RecognitionMediaModel built from two empty strings, so media is
		// non-null after this call.
		media = if (media == null) RecognitionMediaModel("", "") else media
		
		return this
	}
	
	
	companion object
	{
		// Status is empty, showOnFeed and hasLinkPreview are true, all statistics are 0, the
		// comment, like and user lists are new and empty, and media stays null until getSafeModel
		// runs.
		fun getFromPeerRecognitionPost(post: PeerRecognitionPost): ActivityFeedItem
		{
			//!!!!may need to change models later to accomadte for all eventualities
			return ActivityFeedItem(
					post.id, post.formId, post.dateDelivered, "", post.title, post.description,
					post.imageUrl, true, true, ActivityStatistics(0, 0, 0),
					post.categories, ArrayList(), ArrayList(),
					ArrayList(), null
					   )
		}
	}
}
