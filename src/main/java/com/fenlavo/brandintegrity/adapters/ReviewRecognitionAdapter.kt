/*
 * Feeds a list with two kinds of rows built from RecognitionCellModel entries: a full recognition
 * post card and a reviewer action row. getView picks a layout by each entry's cellType, binds the
 * widget references through ViewHolder.get, and then fills the row. The post card shows the post
 * image, recognition text, date, body and category tags, with the social controls hidden, plus a
 * delete button that asks for confirmation before calling the fragment's API. The reviewer row
 * shows the recipient, the reviewer and a status label, and offers Return and Publish only to the
 * reviewer who is the current user. The host fragment is handed to every screen these actions
 * open, and setMode only affects rows bound after it is called.
 */
package com.fenlavo.brandintegrity.adapters

import android.app.Activity
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import cn.lankton.flowlayout.FlowLayout

import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.recognition.PostRecognitionModalFragment
import com.fenlavo.brandintegrity.fragments.recognition.PublishRecognitionFragment
import com.fenlavo.brandintegrity.fragments.recognition.ReturnRecognitionFragment
import com.fenlavo.brandintegrity.models.FormMode
import com.fenlavo.brandintegrity.models.PeerRecognitionPost
import com.fenlavo.brandintegrity.models.PostRecipientModel
import com.fenlavo.brandintegrity.models.RecognitionCellModel
import com.fenlavo.brandintegrity.models.RecognitionCellModel.CellType
import com.fenlavo.brandintegrity.models.SimpleUserModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMButton
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.modals.EMDialog

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.util.ArrayList

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

/**
 * The list given here goes both to ArrayAdapter and into the data field. getCount and getItem read
 * the field, so a new list assigned to data is what the adapter reports.
 */
class ReviewRecognitionAdapter(context: Context, fragment: BIBaseFragment, data: List<RecognitionCellModel>) : ArrayAdapter<RecognitionCellModel>(context, R.layout.item_reviewer_action, data) {

    /**
     * Invoked with null after a delete request returns 204. If setDeleteCompleteAction was never
     * called, a successful delete notifies nobody.
     */
    private var deleteCompleteAction: Callback? = null
    /**
     * Supplies the activity for dialogs and the API service for deletes. It also becomes the
     * parent delegate of the edit, return and publish screens.
     */
    private val fragment = fragment
    var data: List<RecognitionCellModel> = data
    /**
     * Read while binding each post row. In Submission the delete button is hidden; in Review its
     * visibility is left as the layout sets it.
     */
    private var mode = ReviewMode.Submission
    var post: PeerRecognitionPost? = null

    /**
     * Rows already on screen keep their delete button state until they are bound again.
     */
    fun setMode(mode: ReviewMode) {
        this.mode = mode
    }

    fun setDeleteCompleteAction(deleteCompleteAction: Callback) {
        this.deleteCompleteAction = deleteCompleteAction
    }

    /**
     * Indexes the data field directly, so a position at or past data.size throws
     * IndexOutOfBoundsException rather than returning null.
     */
    override fun getItem(position: Int): RecognitionCellModel? {
        return data[position]
    }

    override fun getCount(): Int {
        return data.size
    }

    /**
     * Builds a fresh ViewHolder on each call and inflates a new layout for both known cell types,
     * so convertView is not reused for them. For example, position 3 of a 2-entry list gives
     * currentItem null, neither when block runs, and the result is convertView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = ViewHolder()
        var cellView = convertView

        val currentItem = if (data.size > position) data[position] else null

        // The adapter must be built with an Activity context; any other Context type throws
        // ClassCastException here.
        val mInflater = (context as Activity).layoutInflater

        // This first pass only chooses and inflates the layout and binds the holder's references.
        // The second when below fills the widgets and relies on the same cellType having been
        // bound here.
        when {
            currentItem != null && currentItem.cellType == CellType.ReviewerAction -> {
                cellView = mInflater.inflate(R.layout.item_reviewer_action, parent, false)
                holder.get(cellView,currentItem.cellType)
            }
            currentItem != null && currentItem.cellType == CellType.Post -> {
                cellView = mInflater.inflate(R.layout.item_activity_feed, parent, false)
                holder.get(cellView,currentItem.cellType)
            }
        }

        when {
            currentItem != null && currentItem.cellType == CellType.Post -> {

                // A Post cell must carry a post model, because post!! is forced non-null below.
                val post = currentItem.asPeerRecognitionPost

                // Toggles between two states, using the button's current label as the state.
                // Expanded shows the full description with up to 100 lines and the categories.
                // Collapsed shows the text from ActivityAdapter.limitPostText with 6 lines and
                // hides the categories.
                val onSeeMoreClicked = View.OnClickListener {
                    if(holder.btnSeeMore?.text == "See More"){
                        holder.btnSeeMore?.text = "See Less"
                        holder.txtPostBody?.text = post!!.description
                        holder.txtPostBody?.maxLines = 100
                        holder.containerCategories?.visibility = View.VISIBLE
                    }else{
                        holder.btnSeeMore?.text = "See More"
                        holder.txtPostBody?.text = ActivityAdapter.limitPostText(post!!.description)
                        holder.txtPostBody?.maxLines = 6
                        holder.containerCategories?.visibility = View.GONE
                    }
                }
                // Null when no form setting matches the post's formId. In that case the
                // recognition line keeps its text from the layout.
                val selectedForm = BIAppState.getInstance().formSettings.getByFormId(post?.formId)

                // Glide.with an Activity ties the request to that activity's lifecycle. The post
                // icon is center-cropped and shows the placeholder until it loads.
                val glide: RequestManager = Glide.with(context as Activity)
                glide
                        .load(post!!.imageUrl)
                        .centerCrop()
                        .placeholder(R.drawable.placeholder_post)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.ivPostIcon)

                // The body photo is made visible only when media exists and its full-size URL is
                // not empty. Otherwise its visibility stays as the layout defines it.
                post.media?.imageUrlFullSize?.let {imageUrlFullSize ->
                    if( imageUrlFullSize != ""){
                        holder.ivBodyPhoto?.visibility = View.VISIBLE
                        Glide.with(context as Activity)
                                .load(imageUrlFullSize)
                                .fitCenter()
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.ivBodyPhoto)
                    }
                }

                holder.txtPostTitle?.text = post.title

                // Each post recipient becomes a SimpleUserModel carrying only id, display name and
                // profile picture, in the post's recipient order. These feed the spannable built
                // below.
                val recipientList = ArrayList<SimpleUserModel>()
                post.recipients.forEach {
                    val recipient = it.postRecipient
                    val simpleUser = SimpleUserModel(recipient.id, false, null, null, recipient.displayName, recipient.profilePictureUrl, null)
                    recipientList.add(simpleUser)
                }

                //Form the recognition text
                if (selectedForm != null) {
                    // The author is passed in the same form, without a profile picture. A null
                    // spannable leaves the text unchanged.
                    selectedForm.getFormPostSpannable(context, true, recipientList, SimpleUserModel(post.authorId, false, null, null, post.authorDisplayName, null, null))?.let {
                        holder.txtPostRecognition?.text = it
                    }
                }
                // Lets taps reach the clickable spans in the recognition text.
                holder.txtPostRecognition?.movementMethod = LinkMovementMethod.getInstance()
                holder.txtPostDate?.text = BIDateUtils.getCellDateString(post.date)

                holder.txtPostBody?.text = ActivityAdapter.limitPostText(post.description)
                holder.btnSeeMore?.setOnClickListener(onSeeMoreClicked)

                // Puts the post in its fully expanded state: categories visible, See More hidden
                // and the full description with up to 100 lines. This replaces the shortened text
                // set just above.
                holder.containerCategories?.visibility = View.VISIBLE
                holder.btnSeeMore?.visibility = View.GONE
                holder.txtPostBody?.text = post.description
                holder.txtPostBody?.maxLines = 100

                // The comment, share, like and separator controls are hidden and their listeners
                // cleared, so the card offers only edit and delete.
                holder.txtPostCommentCount?.visibility = View.GONE
                holder.txtPostCommentCount?.setOnClickListener(null)

                holder.txtPostShareCount?.visibility = View.GONE
                holder.txtPostShareCount?.setOnClickListener(null)

                holder.dotSeparator?.visibility = View.GONE

                holder.btnShare?.visibility = View.GONE
                holder.btnShare?.setOnClickListener(null)

                holder.likeCountContainer?.visibility = View.GONE
                holder.likeCountContainer?.setOnClickListener(null)

                holder.btnLike?.visibility = View.GONE
                holder.btnLike?.setOnClickListener(null)

                holder.btnComment?.visibility = View.GONE
                holder.btnComment?.setOnClickListener(null)

                // Clears old tags, then adds one tag view per category. A null category list
                // leaves the container empty.
                holder.containerCategories?.removeAllViews()
                post.categories?.forEach {
                    val item = mInflater.inflate(R.layout.item_category_tag, null, false)
                    (item.findViewById(R.id.txtCategoryTag) as EMTextView).text = it.name
                    holder.containerCategories?.addView(item)
                }

                holder.separator?.visibility = View.GONE
                holder.separator?.setOnClickListener(null)

                // The container is shown while the edit icon inside it is hidden. The edit
                // listener opens PostRecognitionModalFragment in Editing mode, with this post as
                // the model and the host fragment as delegate.
                holder.btnEditPostContainer?.visibility = View.VISIBLE

                holder.btnEditPost?.visibility = View.GONE
                holder.btnEditPost?.setOnClickListener { v ->
                    val editPostRecognitionFrag = PostRecognitionModalFragment()
                    editPostRecognitionFrag.setMode(FormMode.Editing)
                    editPostRecognitionFrag.setModel(post)
                    editPostRecognitionFrag.setParentFragmentDelegate(this@ReviewRecognitionAdapter.fragment)
                    (context as BIActivity).showModalView(editPostRecognitionFrag, true)
                }

                if (mode == ReviewMode.Submission) {
                    holder.btnDeletePost?.visibility = View.GONE
                }

                // The delete runs only after the user confirms with Remove. The Cancel button has
                // no callback, so no request is made.
                holder.btnDeletePost?.setOnClickListener { _ ->
                    // ask for confirmation before calling the api
                    val dialog = EMDialog.EMDialogBuilder(fragment.activity, EMDialog.ModalType.Message)
                            .setTitle("Warning!")
                            .setMsg("You are about to remove a post from the system. Once removed, there is no way for the post to be retrieved. If you still wish to proceed, click the 'Remove' button below.")
                            .setOkBtnText("Remove")
                            .setOkCallback(Callback { _ ->
                                val apiService = fragment.api
                                // With no API service on the fragment, nothing is sent.
                                if (apiService != null) {
                                    val postId = currentItem.asPeerRecognitionPost!!.id
                                    // deletePost may return null, in which case the ?. call skips
                                    // the request.
                                    val call = apiService.deletePost(postId)
                                    call?.enqueue(object: retrofit2.Callback<ResponseBody> {
                                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                            // Only 204 and 400 are handled. 204 notifies
                                            // deleteCompleteAction, 400 shows the server's
                                            // errorMessage or a default text, and any other status
                                            // ends with no message.
                                            if (response.code() == 204) {
                                                // notify that the post was deleted
                                                deleteCompleteAction?.callback(null)
                                            } else if (response.code() == 400) {
                                                // display a warning telling them that the post cannot be deleted
                                                var message: String? = null
                                                // Reads errorMessage from the error body as
                                                // JSON. A parse error or a missing field throws
                                                // inside the try, leaves message null and falls back
                                                // to the default text.
                                                try {
                                                    val result: JsonElement = Gson().fromJson(response.errorBody()?.string(), JsonObject::class.java).get("errorMessage")
                                                    message = result.asString
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }

                                                val dialog = EMDialog.EMDialogBuilder(fragment.activity, EMDialog.ModalType.Warning)
                                                        .setTitle("Error!")
                                                        .setOkBtnText("Ok")
                                                        .setMsg(message ?: "Post Cannot Be Removed")
                                                        .build()
                                                dialog.show()
                                            }
                                        }

                                        // Network or conversion failures show a generic error
                                        // dialog, and deleteCompleteAction is not called.
                                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                            val dialog = EMDialog.EMDialogBuilder(fragment.activity, EMDialog.ModalType.Warning)
                                                    .setTitle("Error!")
                                                    .setOkBtnText("Ok")
                                                    .setMsg("An error occurred processing your request. Please try again later. If this issue persists please contact support at _.")
                                                    .build()
                                            dialog.show()
                                        }
                                    })
                                }
                            })
                            .setCancelBtnText("Cancel")
                            .build()
                    dialog.show()
                }

                holder.txtPostTitle?.setOnClickListener(null)
            }
            currentItem != null && currentItem.cellType == CellType.ReviewerAction -> {
                // A ReviewerAction cell must carry a reviewer action model, or the !! throws.
                val cellModel = currentItem.asReviewerActionModel!!
                holder.txtRecipient?.text = cellModel.recipient.displayName
                holder.txtReviewer?.text = cellModel.reviewer.displayName

                // The buttons and both labels are hidden and the listeners cleared, so the status
                // switch below shows only what applies.
                holder.reviewBtnContainer?.visibility = View.GONE

                holder.lblReviewed?.visibility = View.GONE
                holder.lblWaitingReview?.visibility = View.GONE
                holder.btnReturn?.setOnClickListener(null)
                holder.btnPublish?.setOnClickListener(null)

                when(cellModel.status) {
                    PostRecipientModel.PostReviewStatus.pending -> {
                        // The reviewer's user id is compared with the current user's. Only a match
                        // gets the Return and Publish buttons; anyone else sees "Waiting review".
                        if(cellModel.reviewer.id == BIAppState.getInstance().currUser.userId) {
                            holder.reviewBtnContainer?.visibility = View.VISIBLE
                            // Opens ReturnRecognitionFragment for this post id with the host
                            // fragment as delegate, through a fragment change rather than a modal.
                            holder.btnReturn?.setOnClickListener {
                                val returnFrag = ReturnRecognitionFragment()
                                returnFrag.setPostId(cellModel.post.id)
                                returnFrag.setParentFragmentDelegate(fragment)
                                (context as BIActivity).requestFragmentChange(returnFrag, true)
                            }
                            // Publish also passes the post's formId, which the return screen does
                            // not receive.
                            holder.btnPublish?.setOnClickListener {
                                val publishFrag = PublishRecognitionFragment()
                                publishFrag.setPostId(cellModel.post.id)
                                publishFrag.setFormId(cellModel.post.formId)
                                publishFrag.setParentFragmentDelegate(fragment)
                                (context as BIActivity).requestFragmentChange(publishFrag, true)
                            }
                        } else {
                            holder.lblWaitingReview?.visibility = View.VISIBLE
                            holder.lblWaitingReview?.text = "Waiting review"
                        }
                    }
                    // Published shows the lblReviewed view. partiallyPublished below instead shows
                    // lblWaitingReview with "Reviewed".
                    PostRecipientModel.PostReviewStatus.published -> {
                        holder.lblReviewed?.visibility = View.VISIBLE
                        holder.lblWaitingReview?.text = "Reviewed"
                    }
                    PostRecipientModel.PostReviewStatus.returned -> {
                        holder.lblWaitingReview?.visibility = View.VISIBLE
                        holder.lblWaitingReview?.text = "Returned"
                    }
                    PostRecipientModel.PostReviewStatus.partiallyPublished -> {
                        holder.lblWaitingReview?.visibility = View.VISIBLE
                        holder.lblWaitingReview?.text = "Reviewed"
                    }
                }
            }
        }


        return cellView!!
    }

    /**
     * Submission is the default set on the mode field.
     */
    enum class ReviewMode {
        Review, Submission
    }

    /**
     * Holds references for one inflated row. get fills only the fields for the given cell type, so
     * the other type's fields stay null and the ?. calls on them in getView do nothing.
     */
    inner class ViewHolder {

        var reviewBtnContainer: LinearLayout?= null
        var txtRecipient: EMTextView? = null
        var txtReviewer: EMTextView? = null

        var btnReturn: EMTextView? = null
        var btnPublish: EMTextView? = null
        var lblWaitingReview: EMTextView? = null
        var lblReviewed: EMButton?  = null

        var containerCategories: FlowLayout? = null
        var ivPostIcon: ImageView? = null
        var ivBodyPhoto: ImageView? = null
        var ivLikeCount: ImageView? = null
        var txtPostTitle: EMTextView? = null
        var txtPostRecognition: EMTextView? = null
        var txtPostDate: EMTextView? = null
        var txtPostBody: EMTextView? = null
        var btnSeeMore: EMTextView? = null
        var likeCountContainer: RelativeLayout? = null
        var txtPostLikeCount: EMTextView? = null
        var txtPostCommentCount: EMTextView? = null
        var txtPostShareCount: EMTextView? = null
        var dotSeparator: EMTextView? = null
        var btnShare: LinearLayout? = null
        var btnLike: LinearLayout? = null
        var btnLikeTxt: EMTextView? = null
        var btnLikeIcon: ImageView? = null
        var btnComment: LinearLayout? = null
        var btnEditPostContainer: RelativeLayout? = null
        var btnEditPost: ImageView? = null
        var btnDeletePost: ImageView? = null
        var separator: View? = null

        /**
         * Returns itself so the call can be chained. The layout must be non-null and contain every
         * listed id with the expected view class, or the !! or the cast throws.
         */
        fun get(layout: View?, cellType: CellType): ViewHolder {

            when (cellType) {
                CellType.Post -> {
                    containerCategories = layout!!.findViewById(R.id.containerCategories) as FlowLayout
                    ivPostIcon = layout.findViewById(R.id.ivPostIcon) as ImageView
                    ivBodyPhoto = layout.findViewById(R.id.ivBodyPhoto) as ImageView
                    ivLikeCount = layout.findViewById(R.id.ivLikeCount) as ImageView
                    txtPostTitle = layout.findViewById(R.id.txtPostTitle) as EMTextView
                    txtPostRecognition = layout.findViewById(R.id.txtPostRecognition) as EMTextView
                    txtPostDate = layout.findViewById(R.id.txtPostDate) as EMTextView
                    txtPostBody = layout.findViewById(R.id.txtPostBody) as EMTextView
                    btnSeeMore = layout.findViewById(R.id.btnSeeMore) as EMTextView
                    likeCountContainer = layout.findViewById(R.id.likeCountContainer) as RelativeLayout
                    txtPostLikeCount = layout.findViewById(R.id.txtPostLikeCount) as EMTextView
                    txtPostCommentCount = layout.findViewById(R.id.txtPostCommentCount) as EMTextView
                    txtPostShareCount = layout.findViewById(R.id.txtPostShareCount) as EMTextView
                    dotSeparator = layout.findViewById(R.id.dotSeparator) as EMTextView
                    btnShare = layout.findViewById(R.id.btnShare) as LinearLayout
                    btnLike = layout.findViewById(R.id.btnLike) as LinearLayout
                    btnLikeTxt = layout.findViewById(R.id.btnLikeTxt) as EMTextView
                    btnLikeIcon = layout.findViewById(R.id.btnLikeIcon) as ImageView
                    btnComment = layout.findViewById(R.id.btnComment) as LinearLayout
                    btnEditPostContainer = layout.findViewById(R.id.btnEditPostContainer) as RelativeLayout
                    btnEditPost = layout.findViewById(R.id.btnEditPost) as ImageView
                    btnDeletePost = layout.findViewById(R.id.btnDeletePost) as ImageView
                    // separator is kept as a plain View, so no cast is needed.
                    separator = layout.findViewById(R.id.separator)
                }
                RecognitionCellModel.CellType.ReviewerAction -> {
                    reviewBtnContainer = layout!!.findViewById(R.id.reviewBtnContainer) as LinearLayout
                    txtRecipient = layout.findViewById(R.id.txtRecipient) as EMTextView
                    txtReviewer = layout.findViewById(R.id.txtReviewer) as EMTextView

                    btnReturn = layout.findViewById(R.id.btnReturn) as EMTextView
                    btnPublish = layout.findViewById(R.id.btnPublish) as EMTextView
                    lblWaitingReview = layout.findViewById(R.id.lblWaitingReview) as EMTextView
                    lblReviewed = layout.findViewById(R.id.lblReviewed) as EMButton
                }
            }
            return this
        }

    }
}
