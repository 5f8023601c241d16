package com.fenlavo.brandintegrity.models

//!!!!we might need to make this an abstract class or interface if there are going to be different kind of models
//!!!!in the activity list that have totally different attributes, but at the moment they seem to be very
//!!!!consistent
class ActivityCellModel(var cellType: CellType = CellType.ActivityFeed, var data: Any?) : BaseModel()
{
	//!!!!may want to handle types more specifically if the data is different
	
	val asPost: ActivityFeedItem?
		get() = (data as? ActivityFeedItem)?.getSafeModel()
	
	enum class CellType
	{
		Placeholder,
		ActivityFeed,
		ActivityDetail,
		ActivityPostReview,
		Comment
	}
	
	/**
	 * Null when data holds another type. Otherwise getSafeModel runs on the stored object itself,
	 * so each read fills its null fields in place.
	 */
	val asComment: ActivityCommentModel?
		get() = (data as? ActivityCommentModel)?.getSafeModel()
	
	
	val asPeerRecognitionPost: PeerRecognitionPost?
		get() = (data as? PeerRecognitionPost)?.getSafeModel()
}
