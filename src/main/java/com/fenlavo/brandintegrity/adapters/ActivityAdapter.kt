/*
 * Fills a ListView with activity-feed posts, post detail rows, a post-review preview and comments,
 * one row per ActivityCellModel, picking a layout by the model's cell type. getView inflates a new
 * row and a new ViewHolder on every call. It binds the holder's views for that type, then fills
 * text, images, counts and click handlers from the model's post or comment. Taps open detail,
 * share, likes or edit screens through the hosting BIActivity and the fragment given to the
 * constructor, and like or unlike requests go through that fragment's api in toggleLike.
 * Current-user checks read BIAppState, which setupLikesForCell and checkCommentedByCurrentUser
 * refresh through BIUtil before comparing ids.
 */
package com.fenlavo.brandintegrity.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import cn.lankton.flowlayout.FlowLayout

import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.brandintegrity.comms.BIUtil
import com.fenlavo.brandintegrity.fragments.activity.ActivityDetailFragment
import com.fenlavo.brandintegrity.fragments.activity.ActivityLikesFragment
import com.fenlavo.brandintegrity.fragments.activity.ShareModalFragment
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.recognition.PostRecognitionModalFragment
import com.fenlavo.brandintegrity.models.ActivityCellModel
import com.fenlavo.brandintegrity.models.ActivityCommentModel
import com.fenlavo.brandintegrity.models.ActivityFeedItem
import com.fenlavo.brandintegrity.models.ActivityUserModel
import com.fenlavo.brandintegrity.models.FormMode
import com.fenlavo.brandintegrity.models.response.LikeObjRes
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.models.ClosureBoolean
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.widgets.controls.EMTextView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

/**
 * The list given here is also handed to ArrayAdapter, but getCount, getItem and getView read the
 * data property instead. The delete handler replaces data with a new filtered list; after that,
 * this adapter's rows come from the new list while the list passed in is left as it was. The
 * context must be a BIActivity that also implements BIBaseFragment.FragmentDelegate, because rows
 * and click handlers cast it to both.
 */
class ActivityAdapter(context:Context, internal var fragment: BIBaseFragment, var data:MutableList<ActivityCellModel>):ArrayAdapter<ActivityCellModel>(context,R.layout.item_activity_feed,data) {
    /**
     * When true, a comment tap on a post row starts comment editing in the hosting fragment
     * instead of opening a new detail screen, and the comment-count label gets no tap handler. Set
     * it only when fragment is an ActivityDetailFragment, because the comment handler casts to
     * that type.
     */
    private var inDetailMode = false
    /**
     * Runs after a local like changes the post's like count, so the owner can refresh; when null,
     * nobody is told.
     */
    internal var postUpdatedAction:Callback? = null

    /**
     * Holds the views of one row. getView creates a fresh instance per call and fills it through
     * get, so fields for views that the row's cell type lacks stay null, and every later use goes
     * through ?. and does nothing.
     */
    inner class ViewHolder
    {
        //--Activity Feed------------------------
        var containerCategories: FlowLayout? = null
        var ivPostIcon: ImageView? = null
        var ivLikeCount: ImageView? =null
        var ivBodyPhoto: ImageView? = null

        var txtPostTitle: EMTextView? = null
        var txtPostRecognition: EMTextView? = null
        var txtPostDate: EMTextView? = null
        var txtPostBody: EMTextView? = null
        var btnSeeMore: EMTextView? = null

        var likeCountContainer: RelativeLayout? =null
        var txtPostLikeCount: EMTextView? = null
        var txtPostCommentCount: EMTextView? = null
        var txtPostShareCount: EMTextView? = null
        var dotSeparator: EMTextView? = null
        var btnShare: LinearLayout? =null
        var btnLike: LinearLayout? =null
        var btnLikeTxt: EMTextView? = null
        var btnLikeIcon: ImageView? = null
        var btnComment: LinearLayout? = null
        var separator: View? = null

        var btnEditPostContainer: RelativeLayout? = null
        var btnEditPost: ImageView? = null
        var btnDeletePost: ImageView? = null

        //----------------------------------------------


        //--Activity Comment---------------------------
        var ivCommentIcon: ImageView? =null
        var txtCommentName: EMTextView? = null
        var txtCommentBody: EMTextView? = null
        var txtCommentDate: EMTextView? = null
        var commentContainer: LinearLayout? =null
        //---------------------------------------------


        fun get(layout: View?, cellType: ActivityCellModel.CellType): ViewHolder {


            // Placeholder rows bind nothing. Feed and Detail rows bind the same set of views from
            // the shared post layout; PostReview binds those plus the edit and delete controls,
            // which stay null for the other post types. Comment rows bind only the comment views.
            // layout must be non-null for every type except Placeholder.
            when(cellType)
            {
                ActivityCellModel.CellType.Placeholder ->{}
                ActivityCellModel.CellType.ActivityFeed->
                {
                    containerCategories = layout!!.findViewById<View>(R.id.containerCategories) as FlowLayout
                    ivPostIcon = layout!!.findViewById<View>(R.id.ivPostIcon) as ImageView
                    ivLikeCount = layout!!.findViewById<View>(R.id.ivLikeCount) as ImageView
                    ivBodyPhoto = layout!!.findViewById<View>(R.id.ivBodyPhoto) as ImageView

                    txtPostTitle = layout!!.findViewById<View>(R.id.txtPostTitle) as EMTextView
                    txtPostRecognition = layout!!.findViewById<View>(R.id.txtPostRecognition) as EMTextView
                    txtPostDate = layout!!.findViewById<View>(R.id.txtPostDate) as EMTextView
                    txtPostBody = layout!!.findViewById<View>(R.id.txtPostBody) as EMTextView
                    btnSeeMore = layout!!.findViewById<View>(R.id.btnSeeMore) as EMTextView


                    likeCountContainer = layout!!.findViewById<View>(R.id.likeCountContainer) as RelativeLayout

                    txtPostLikeCount = layout!!.findViewById<View>(R.id.txtPostLikeCount) as EMTextView
                    txtPostCommentCount = layout!!.findViewById<View>(R.id.txtPostCommentCount) as EMTextView
                    txtPostShareCount = layout!!.findViewById<View>(R.id.txtPostShareCount) as EMTextView
                    dotSeparator = layout!!.findViewById<View>(R.id.dotSeparator) as EMTextView

                    btnShare = layout!!.findViewById<View>(R.id.btnShare) as LinearLayout
                    btnLike = layout!!.findViewById<View>(R.id.btnLike) as LinearLayout
                    btnLikeTxt = layout!!.findViewById<View>(R.id.btnLikeTxt) as EMTextView
                    btnLikeIcon = layout!!.findViewById<View>(R.id.btnLikeIcon) as ImageView
                    btnComment = layout!!.findViewById<View>(R.id.btnComment) as LinearLayout
                    separator = layout!!.findViewById(R.id.separator)






                }
                ActivityCellModel.CellType.ActivityDetail->
                {
                    containerCategories = layout!!.findViewById<View>(R.id.containerCategories) as FlowLayout
                    ivPostIcon = layout!!.findViewById<View>(R.id.ivPostIcon) as ImageView
                    ivLikeCount = layout!!.findViewById<View>(R.id.ivLikeCount) as ImageView
                    ivBodyPhoto = layout!!.findViewById<View>(R.id.ivBodyPhoto) as ImageView

                    txtPostTitle = layout!!.findViewById<View>(R.id.txtPostTitle) as EMTextView
                    txtPostRecognition = layout!!.findViewById<View>(R.id.txtPostRecognition) as EMTextView
                    txtPostDate = layout!!.findViewById<View>(R.id.txtPostDate) as EMTextView
                    txtPostBody = layout!!.findViewById<View>(R.id.txtPostBody) as EMTextView
                    btnSeeMore = layout!!.findViewById<View>(R.id.btnSeeMore) as EMTextView


                    likeCountContainer = layout!!.findViewById<View>(R.id.likeCountContainer) as RelativeLayout

                    txtPostLikeCount = layout!!.findViewById<View>(R.id.txtPostLikeCount) as EMTextView
                    txtPostCommentCount = layout!!.findViewById<View>(R.id.txtPostCommentCount) as EMTextView
                    txtPostShareCount = layout!!.findViewById<View>(R.id.txtPostShareCount) as EMTextView
                    dotSeparator = layout!!.findViewById<View>(R.id.dotSeparator) as EMTextView

                    btnShare = layout!!.findViewById<View>(R.id.btnShare) as LinearLayout
                    btnLike = layout!!.findViewById<View>(R.id.btnLike) as LinearLayout
                    btnLikeTxt = layout!!.findViewById<View>(R.id.btnLikeTxt) as EMTextView
                    btnLikeIcon = layout!!.findViewById<View>(R.id.btnLikeIcon) as ImageView
                    btnComment = layout!!.findViewById<View>(R.id.btnComment) as LinearLayout
                    separator = layout!!.findViewById(R.id.separator)


                }
                ActivityCellModel.CellType.ActivityPostReview->{
                    containerCategories = layout!!.findViewById<View>(R.id.containerCategories) as FlowLayout
                    ivPostIcon = layout!!.findViewById<View>(R.id.ivPostIcon) as ImageView
                    ivLikeCount = layout!!.findViewById<View>(R.id.ivLikeCount) as ImageView
                    ivBodyPhoto = layout!!.findViewById<View>(R.id.ivBodyPhoto) as ImageView

                    txtPostTitle = layout!!.findViewById<View>(R.id.txtPostTitle) as EMTextView
                    txtPostRecognition = layout!!.findViewById<View>(R.id.txtPostRecognition) as EMTextView
                    txtPostDate = layout!!.findViewById<View>(R.id.txtPostDate) as EMTextView
                    txtPostBody = layout!!.findViewById<View>(R.id.txtPostBody) as EMTextView
                    btnSeeMore = layout!!.findViewById<View>(R.id.btnSeeMore) as EMTextView


                    likeCountContainer = layout!!.findViewById<View>(R.id.likeCountContainer) as RelativeLayout

                    txtPostLikeCount = layout!!.findViewById<View>(R.id.txtPostLikeCount) as EMTextView
                    txtPostCommentCount = layout!!.findViewById<View>(R.id.txtPostCommentCount) as EMTextView
                    txtPostShareCount = layout!!.findViewById<View>(R.id.txtPostShareCount) as EMTextView
                    dotSeparator = layout!!.findViewById<View>(R.id.dotSeparator) as EMTextView

                    btnShare = layout!!.findViewById<View>(R.id.btnShare) as LinearLayout
                    btnLike = layout!!.findViewById<View>(R.id.btnLike) as LinearLayout
                    btnLikeTxt = layout!!.findViewById<View>(R.id.btnLikeTxt) as EMTextView
                    btnLikeIcon = layout!!.findViewById<View>(R.id.btnLikeIcon) as ImageView
                    btnComment = layout!!.findViewById<View>(R.id.btnComment) as LinearLayout

                    btnEditPostContainer = layout!!.findViewById<View>(R.id.btnEditPostContainer) as RelativeLayout
                    btnEditPost = layout!!.findViewById<View>(R.id.btnEditPost) as ImageView
                    btnDeletePost = layout!!.findViewById<View>(R.id.btnDeletePost) as ImageView

                    separator = layout!!.findViewById(R.id.separator)
                }

                ActivityCellModel.CellType.Comment->{
                    ivCommentIcon = layout!!.findViewById<View>(R.id.ivCommentIcon) as ImageView
                    txtCommentName = layout!!.findViewById<View>(R.id.txtCommentName) as EMTextView
                    txtCommentBody = layout!!.findViewById<View>(R.id.txtCommentBody) as EMTextView
                    txtCommentDate = layout!!.findViewById<View>(R.id.txtCommentDate) as EMTextView
                    // The comment row's root, found by the id container; it receives the
                    // edit/delete tap handler for the user's own comments.
                    commentContainer = layout!!.findViewById<View>(R.id.container) as LinearLayout

                }
            }

            return this
        }
    }

    /**
     * Stores the action run after a local like-count change; see postUpdatedAction.
     */
    fun setPostUpdatedAction(postUpdatedAction: Callback) {
        this.postUpdatedAction = postUpdatedAction
    }

    fun setInDetailMode(inDetailMode: Boolean) {
        this.inDetailMode = inDetailMode
    }

    /**
     * Counts from data rather than from the list held by ArrayAdapter, so a replaced data list
     * changes the row count.
     */
    override fun getCount(): Int {
        return data.size
    }

    /**
     * Indexes data directly and throws for a position outside 0 until data.size; the list holds
     * non-null cells, so a valid position never yields null.
     */
    override fun getItem(position: Int): ActivityCellModel? {
        return data[position]
    }


    /**
     * Builds a row for position without reusing convertView: each post or comment row is inflated
     * anew, so no view state from an earlier row carries over, at the cost of one inflation per
     * call. The first block picks the layout by cell type, the second fills post rows (Feed,
     * Detail, PostReview), and the last fills Comment rows.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var layout = convertView
        val holder = ViewHolder()
        // A position past the end of data gives a null model, so no layout is inflated and nothing
        // is bound.
        val model = if (data.size > position) data[position] else null
        // The inflater comes from the hosting activity, which is why context must be a BIActivity.
        val inflater = (context as BIActivity).layoutInflater

        // Placeholder rows show the loading cell and bind no holder views; both the post block and
        // the comment block below skip them.
        if(model?.cellType == ActivityCellModel.CellType.Placeholder)
        {
            layout = inflater.inflate(R.layout.item_cell_loading, parent, false)
        }
        else if(model != null && (model.cellType == ActivityCellModel.CellType.ActivityFeed  || model.cellType == ActivityCellModel.CellType.ActivityDetail || model.cellType == ActivityCellModel.CellType.ActivityPostReview))
        {
            layout = inflater.inflate(R.layout.item_activity_feed, parent, false)
            holder.get(layout,model.cellType)
        }
        else if(model != null){
            // Any other non-null cell type falls through to the comment layout.
            layout = inflater.inflate(R.layout.item_activity_comment, parent, false)
            holder.get(layout,model.cellType)
        }

        if(model != null && (model.cellType == ActivityCellModel.CellType.ActivityFeed  || model.cellType == ActivityCellModel.CellType.ActivityPostReview || model.cellType == ActivityCellModel.CellType.ActivityDetail)) {
            val formSettings = BIAppState.getInstance().formSettings
            // The form configuration that matches the post's formId. It is null at least when no
            // form settings are loaded, and it drives the body-photo rule and the recognition text
            // below.
            val formSettingsItem = formSettings?.getByFormId(model.asPost?.formId)
            // asPost must be non-null for every post-type cell; a post cell without one throws
            // here.
            val post = model.asPost!!
            // If the signed-in user appears among the post's users, BIAppState's current-user
            // model is replaced with that entry's user. This needs the fragment to be attached to
            // an activity.
            for (au in post.activityUsers) {
                if (BIAppState.getInstance().currUser != null && (au.user.id != null && au.user.id == BIAppState.getInstance().currUser?.userId)) {
                    BIAppState.getInstance().setCurrentUserModel(fragment.activity!!.applicationContext, au.user)
                }
            }

            //Actions
            //------------------------------------------
            val seeMoreAction = object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The shortened text ends in "..." and so never matches the full description.
                    // A mismatch therefore means the body is showing the shortened form, and a tap
                    // switches to the full text. Otherwise the tap switches back to the shortened
                    // form.
                    val isTruncated = holder.txtPostBody?.text?.toString() != model.asPost?.description

                    if (isTruncated) {
                        holder.txtPostBody?.text = post.description
                        // 100 lines lets the full description show; collapsing goes back to the
                        // 6-line limit that Feed rows start with.
                        holder.txtPostBody?.setMaxLines(100)
                        holder.btnSeeMore?.text = "See less"
                    } else {
                        holder.txtPostBody?.text = limitPostText(post.description)
                        holder.txtPostBody?.setMaxLines(6)
                        holder.btnSeeMore?.text = "See more"
                    }
                }
            }
            // Opens the share modal for this post with the adapter's fragment as its parent
            // delegate; it is wired to both the share button and the like-count container.
            val shareAction = object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val shareModalFragment = ShareModalFragment()
                    shareModalFragment.setParentFragmentDelegate(fragment)
                    shareModalFragment.setActivityModel(post)
                    (context as BIActivity).showModalView(shareModalFragment, true);
                }
            }

            val showActivityDetailAction = object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val fragment = ActivityDetailFragment()
                    fragment.setParentFragmentDelegate(this@ActivityAdapter.fragment)
                    fragment.setActivityModelId(post.id)
                    (context as BIBaseFragment.FragmentDelegate).requestFragmentChange(fragment, false)
                }
            }

            // Comment button: in detail mode the screen already shows this post, so editing starts
            // in place; otherwise a detail screen opens with its comment view set to open on load.
            val showActivityDetailCommentAction = object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (inDetailMode) {
                        (fragment as ActivityDetailFragment).startEditingComment()
                    } else {
                        val fragment = ActivityDetailFragment()
                        fragment.setParentFragmentDelegate(this@ActivityAdapter.fragment)
                        fragment.setActivityModelId(post.id)
                        fragment.setOpenCommentViewOnLoad(true)
                        (context as BIBaseFragment.FragmentDelegate).requestFragmentChange(fragment, false)
                    }
                }
            }

            // This opens the post's detail screen, the same screen as showActivityDetailAction,
            // without the comment view. It is wired to the post icon, the share count and, outside
            // Detail rows, the title.
            val showLikesListAction = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val f = ActivityDetailFragment()
                    f.setParentFragmentDelegate(fragment)
                    f.setActivityModelId(post.id)
                    (context as BIBaseFragment.FragmentDelegate).requestFragmentChange(f, false)
                }
            }
            holder.ivPostIcon?.setOnClickListener(showLikesListAction)


            //Post User
            val person = ActivityUserModel.getUserForActivityUserType(post.activityUsers, ActivityUserModel.ActivityUserType.Author)

            //Post image
            if (post.imageUrl != null && post.imageUrl != "") {
                Glide.with(context as Activity)
                        .load(post.imageUrl)
                        .centerCrop()
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.ivPostIcon)
            }


            // The body photo needs a full-size media URL and either no matching form settings or a
            // form whose allowedMediaTypes is not 0. For example, a form with allowedMediaTypes 0
            // keeps the photo from being made visible even when a URL is present.
            if (post.media?.imageUrlFullSize != null && post.media?.imageUrlFullSize != "") {

                if(formSettingsItem == null || formSettingsItem!!.allowedMediaTypes != 0) {
                    //Show body photo
                    holder.ivBodyPhoto?.visibility = View.VISIBLE
                    Glide.with(context as Activity)
                            .load(post.media?.imageUrlFullSize)
                            .fitCenter()
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.ivBodyPhoto)
                }
            }

            // An absent or empty summary hides the title view rather than leaving it blank.
            if (post.summary != null && post.summary != "") {
                holder.txtPostTitle?.setText(post.summary)
            } else {
                holder.txtPostTitle?.visibility = View.GONE
            }

            // Lets clickable spans in the recognition text respond to taps.
            holder.txtPostRecognition?.movementMethod = LinkMovementMethod.getInstance()

            //Build the recognition text from the form settings when available
            if (formSettingsItem != null) {
                // When there are no form settings, or the builder returns null, the recognition
                // view keeps the text from its layout.
                val sp = formSettingsItem.getFormPostSpannable(context, true, ActivityUserModel.getRecipients(post.activityUsers), person)
                if (sp != null)
                    holder.txtPostRecognition?.text = sp
            }

            // The row's date label comes from BIDateUtils; comment rows use the same helper with
            // their creation date.
            val dateString = BIDateUtils.getCellDateString(post.formattedDate)
            holder.txtPostDate?.text = dateString

            holder.txtPostBody?.text = limitPostText(post.description)


            holder.btnSeeMore?.setOnClickListener(seeMoreAction)

            // Detail and PostReview rows always show the whole description in up to 100 lines,
            // with categories visible and no See more button. Feed rows show the shortened text in
            // at most 6 lines and offer See more only when the description is longer than
            // postTruncateLength, the same limit limitPostText cuts at. For example, a
            // 300-character description shows the button and a 200-character one does not.
            if (model.cellType == ActivityCellModel.CellType.ActivityDetail || model.cellType == ActivityCellModel.CellType.ActivityPostReview) {
                holder.containerCategories?.visibility = View.VISIBLE
                holder.btnSeeMore?.visibility = View.GONE
                holder.txtPostBody?.setText(post.description)
                holder.txtPostBody?.setMaxLines(100)
            } else {
                holder.containerCategories?.visibility = View.GONE
                holder.txtPostBody?.setText(limitPostText(post.description))
                holder.txtPostBody?.setMaxLines(6)
                if ((post.description?.length ?: 0) > postTruncateLength) {
                    holder.btnSeeMore?.visibility = View.VISIBLE


                } else {
                    holder.btnSeeMore?.visibility = View.GONE
                }

            }

            // Clears the container before adding one inflated tag per category, so it holds
            // exactly the post's categories. On Feed rows the container is hidden but still
            // filled.
            holder.containerCategories?.removeAllViews()
            for (c in post.categories) {
                val categoryView = inflater.inflate(R.layout.item_category_tag, null, false)

                val category = categoryView.findViewById<View>(R.id.txtCategoryTag) as EMTextView
                category.text = c.name

                holder.containerCategories?.addView(categoryView)
            }

            // PostReview previews a post: every social control is hidden and loses its tap
            // handler, and only the edit control is shown.
            if (model.cellType == ActivityCellModel.CellType.ActivityPostReview) {
                holder.txtPostCommentCount?.visibility = View.GONE
                holder.txtPostCommentCount?.setOnClickListener(null)

                holder.btnShare?.visibility = View.GONE
                holder.btnShare?.setOnClickListener(null)


                holder.likeCountContainer?.visibility = View.GONE
                holder.likeCountContainer?.setOnClickListener(null)

                holder.btnLike?.visibility = View.GONE
                holder.btnLike?.setOnClickListener(null)

                holder.btnComment?.visibility = View.GONE
                holder.btnComment?.setOnClickListener(null)

                holder.separator?.visibility = View.GONE
                holder.separator?.setOnClickListener(null)

                holder.txtPostTitle?.setOnClickListener(null)

                holder.btnEditPostContainer?.visibility = View.VISIBLE
                // Opens the recognition form in editing mode on this cell's model.
                // asPeerRecognitionPost must be non-null for a PostReview cell, or the tap throws.
                holder.btnEditPost?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val postRecognitionModalFragment = PostRecognitionModalFragment();
                        postRecognitionModalFragment.setMode(FormMode.Editing)
                        val asPeerRecognitionPost = model.asPeerRecognitionPost!!
                        postRecognitionModalFragment.setModel(asPeerRecognitionPost)
                        postRecognitionModalFragment.setParentFragmentDelegate(fragment)

                        (context as BIActivity).showModalView(postRecognitionModalFragment, true)
                    }
                })


                holder.btnDeletePost?.visibility = View.GONE
                holder.btnDeletePost?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        data = data.filter { it.asPost != post }.toMutableList()
                        notifyDataSetChanged()
                    }
                })

            } else {
                // Post rows other than PostReview get the like label, the like button and its
                // handler first; the counts and buttons below fill in the rest of the action bar.
                setupLikesForCell(post, holder)


                holder.txtPostCommentCount?.visibility = View.VISIBLE
                // In detail mode the count label gets no handler, since the detail screen is
                // already showing.
                if (!inDetailMode) {
                    holder.txtPostCommentCount?.setOnClickListener(showActivityDetailAction)
                }


                // Comment and share labels are hidden at zero and pluralised above one: 1 gives "1
                // comment" and 3 gives "3 comments". Shares follow the same rule with sharesCount.
                val commentCount = post.comments.size


                val commentString: String
                if (commentCount > 1)
                    commentString = commentCount.toString() + " comments"
                else
                    commentString = commentCount.toString() + " comment"


                if (commentCount > 0) {
                    holder.txtPostCommentCount?.visibility = View.VISIBLE
                    holder.txtPostCommentCount?.text = commentString

                } else {
                    holder.txtPostCommentCount?.visibility = View.GONE
                }

                val shareCount = post.statistics.sharesCount

                if (shareCount > 0) {
                    holder.txtPostShareCount?.visibility = View.VISIBLE

                    var countDescription: String? = null
                    if (shareCount > 1) {
                        countDescription = " shares"
                    } else {
                        countDescription = " share"
                    }
                    holder.txtPostShareCount?.text = shareCount.toString() + countDescription

                    holder.txtPostShareCount?.setOnClickListener(showLikesListAction);
                } else {
                    holder.txtPostShareCount?.visibility = View.GONE
                }




                // The dot between the two labels appears only when both are shown; for example, 2
                // comments and 0 shares hides it.
                if (commentCount > 0 && shareCount > 0) {
                    holder.dotSeparator?.visibility = View.VISIBLE
                } else {

                    holder.dotSeparator?.visibility = View.GONE
                }

                holder.btnShare?.visibility = View.VISIBLE
                holder.btnShare?.setOnClickListener(shareAction)

                holder.likeCountContainer?.visibility = View.VISIBLE
                // The like-count container opens the share modal, the same handler as the share
                // button.
                holder.likeCountContainer?.setOnClickListener(shareAction)

                holder.btnComment?.visibility = View.VISIBLE
                holder.btnComment?.setOnClickListener(showActivityDetailCommentAction)

                holder.separator?.visibility = View.VISIBLE

                // Detail rows leave the title without a handler because they already are the
                // detail view; Feed rows open the detail screen from the title.
                if (model.cellType == ActivityCellModel.CellType.ActivityDetail) {
                    holder.txtPostTitle?.setOnClickListener(null)
                } else {
                    holder.txtPostTitle?.setOnClickListener(showLikesListAction)
                }

            }
        }else
        {
            // Only Comment cells are filled here; placeholders reach this branch but match
            // nothing.
            if(model!!.cellType == ActivityCellModel.CellType.Comment)
            {
                if(model.asComment != null)
                {
                    val comment = model.asComment
                    if(comment != null)
                    {
                        val user = comment.user
                        if(user != null)
                        {
                            // The avatar loads only when the user has a profile URL; otherwise the
                            // freshly inflated row keeps its layout's default image.
                            if(user!!.profilePictureUrl != null)
                            {
                                Glide.with(context as Activity)
                                        .load(user!!.profilePictureUrl)
                                        .centerCrop()
                                        .crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(holder.ivCommentIcon)
                            }

                            holder.txtCommentName?.text = user!!.displayName

                            // Makes the name clickable with a handler that does nothing.
                            holder.txtCommentName?.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                }
                            })

                        }


                        holder.txtCommentBody?.text = comment.commentText
                        // The creation date goes through the same BIDateUtils formatting that post
                        // rows use.
                        holder.txtCommentDate?.text = BIDateUtils.getCellDateString(comment.dateCreatedAsDate)

                        if(checkCommentedByCurrentUser(comment)) {
                            // Only the signed-in user's own comments get a click listener on the
                            // row; it opens the Edit/Delete sheet. On every other comment any
                            // earlier listener is removed.
                            holder.commentContainer?.setOnClickListener(CommentActionsClickListener(comment, this, holder, model))

                        }else {
                            holder.commentContainer?.setOnClickListener(null)
                        }
                    }
                }
            }
        }

        return layout!!
    }

    /**
     * Sends a like (true) or an unlike (false) for activity id through the fragment's api. The
     * callback runs on success and on failure alike. For a like it runs on each emitted result or
     * on an error, delivered on the main thread; for an unlike it runs on any HTTP response or a
     * network failure, through Retrofit's callback executor. If fragment.api is null, no request
     * is sent and the callback never runs, and a like stream that completes without emitting also
     * never runs it.
     */
    internal fun toggleLike(like:Boolean, id:String?, callback:Callback){

        if(like) {
            val api = fragment.api

            // The request runs on a new thread and results are observed on the main thread, so
            // callback code may touch views.
            api?.likeActivity(id)
                    ?.subscribeOn(Schedulers.newThread())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : Observer<LikeObjRes> {
                        override fun onSubscribe(d: Disposable) {
                        }

                        override fun onNext(t: LikeObjRes) {
                            callback.execute()
                        }

                        override fun onError(e: Throwable) {
                            callback.execute()
                        }

                        override fun onComplete() {
                        }
                    })
        }else {
            val api = fragment.api
            val call = api?.unlikeActivity(id)
            call?.enqueue(object : retrofit2.Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    callback.execute()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    callback.execute()
                }
            })
        }
    }



    companion object {
        /**
         * Character limit shared by limitPostText and the See more check in getView.
         */
        private val postTruncateLength = 265

        /**
         * Shortens text longer than postTruncateLength so it ends at a word break. Scanning starts
         * at index 265 and walks left to the nearest space, keeps everything before it and appends
         * "...". For example, a 300-character text whose last space at or before index 265 sits at
         * index 258 becomes its first 258 characters plus "...", 261 in all. Null gives an empty
         * string, and text of 265 characters or fewer comes back unchanged.
         */
        fun limitPostText(text: String?): String {
            if (text == null)
                return ""

            if (text!!.length > postTruncateLength) {
                var i = postTruncateLength
                while (true) {
                    // Index 265 is always in range because the text is longer than 265. The space
                    // test runs before the index test, so index 0 is still checked; with no space
                    // among the first 266 characters the loop stops at 0 and the result is just
                    // "...".
                    if (text!![i] == ' ' || i <= 0)
                        break
                    i--
                }
                return text!!.substring(0, i) + "..."
            } else {
                return text!!
            }
        }

    }

    /**
     * Returns the data of the first cell in items that holds an ActivityFeedItem, or null if none
     * does; it reads the list it is given, not the adapter's data.
     */
    internal fun getActivity(items:List<ActivityCellModel>):ActivityFeedItem?{
        for(i in items)
        {
            if(i.data is ActivityFeedItem)
                return i.data as ActivityFeedItem
        }

        return null
    }




    /**
     * Cuts text with a trailing ellipsis to fit a width of dpToPx applied to a third of the
     * display width reported by EMDrawingUtils. The width is measured with a default TextPaint,
     * not a row's own text style.
     */
    private fun ellipsize(text: String): String {
        val result = TextUtils.ellipsize(text,
                TextPaint(),
                EMDrawingUtils.dpToPx(context,
                        EMDrawingUtils.getDisplayMetrics(context).width / 3).toFloat(),
                TextUtils.TruncateAt.END) as String

        return result
    }

    /**
     * Compares the comment author's id with the signed-in user's id, first asking BIUtil to load
     * the user when BIAppState has none. A comment without a user never matches, since a null id
     * is not equal to a String.
     */
    private fun checkCommentedByCurrentUser(commentModel:ActivityCommentModel):Boolean{
        if(BIAppState.getInstance().currUser == null)
            BIUtil.get(context).loadUser()

        val me = if (BIAppState.getInstance().currUser != null) BIAppState.getInstance().currUser.userId else ""

        return commentModel.user?.id == me
    }


    /**
     * Fills the like label and the like button for a post row. hasLiked starts true when any entry
     * in post.likes belongs to the signed-in user. hasLiked and likeInProgress are ClosureBoolean
     * holders, so the click listener built at the end shares and updates the same values after
     * this method returns.
     */
    private fun setupLikesForCell(post:ActivityFeedItem, holder:ViewHolder)
    {
        // Loads the user unconditionally, unlike checkCommentedByCurrentUser, before reading the
        // current user id.
        BIUtil.get(context).loadUser()
        val me = if (BIAppState.getInstance().currUser != null) BIAppState.getInstance().currUser.userId else ""

        val hasLiked = ClosureBoolean(false)

        val myFilteredLikes = post.likes.filter { it.getSafeModel().user.getSafeModel().id == me }

        // Any match sets the flag; several matches still leave it true.
        for (item in myFilteredLikes) {
            hasLiked.setValue(true)
        }

        // With no likes, the label and its icon are hidden, and the button's text and colour stay
        // as the layout has them.
        if (post.statistics.likesCount > 0) {

            holder.txtPostLikeCount?.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(view: View?) {
                    val f = ActivityLikesFragment()
                    f.setActivityLikes(post.likes)
                    (context as BIBaseFragment.FragmentDelegate).requestFragmentChange(f, false)
                }
            })
            holder.txtPostLikeCount?.visibility = View.VISIBLE
            holder.ivLikeCount?.visibility = View.VISIBLE
            // A count above one starts as "N Others". Exactly one reads "You like this" or "<name>
            // likes this", using the first entry of post.likes, which must exist. When the user
            // has liked and the count is not 1, it becomes "You and N-1 other(s)". For example, 3
            // likes including the user give "You and 2 others", 2 give "You and 1 other", and 3
            // without the user stay "3 Others".
            var likeDescription: String? = null

            if (post.statistics.likesCount > 1)
                likeDescription = post.statistics.likesCount.toString() + " Others"

            if (post.statistics.likesCount == 1) {
                if (hasLiked.getValue())
                    likeDescription = "You like this"
                else
                    likeDescription = post.likes[0].getSafeModel().user.displayName + " likes this"
            } else {
                if (hasLiked.getValue()) {
                    val plural = if (post.statistics.likesCount > 2) "s" else ""
                    likeDescription = "You" + " and " + (post.statistics.likesCount - 1) + " other" + plural
                }
            }
            holder.txtPostLikeCount?.setText(likeDescription)

            // A liked post shows Unlike in the client secondary colour with the icon tinted to
            // match; otherwise the button shows Like in the primary colour.
            if (hasLiked.getValue()) {
                val btnTxtUnlike = "Unlike"
                holder.btnLikeTxt?.setText(btnTxtUnlike)
                val clientSecondryColor = context!!.getResources().getColor(R.color.client_secondary_color)
                holder.btnLikeTxt?.setTextColor(clientSecondryColor)
                holder.btnLikeIcon?.setColorFilter(clientSecondryColor, PorterDuff.Mode.SRC_ATOP)
            } else {
                val btnTxtLike = "Like"
                holder.btnLikeTxt?.setText(btnTxtLike)
                val primaryColor = context!!.getResources().getColor(R.color.colorPrimary)
                holder.btnLikeTxt?.setTextColor(primaryColor)
                holder.btnLikeIcon?.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            holder.txtPostLikeCount?.visibility = View.GONE
            holder.ivLikeCount?.visibility = View.GONE
        }

        //Guards against a second tap while a like request is running
        val likeInProgress = ClosureBoolean(false)
        // Not attached: btnLike takes LikeClickListener (below), which also updates the post's
        // count and likes so the cell shows the change.
        val likeAction = object : View.OnClickListener {
            public override fun onClick(view: View?) {

                if (likeInProgress.getValue())
                    return
                likeInProgress.setValue(true)

                hasLiked.setValue(!hasLiked.getValue())

                toggleLike(hasLiked.getValue(), post.id, object : Callback {
                    public override fun callback(o: Any?) {
                        likeInProgress.setValue(false)
                    }
                })

                val animationDidComplete: Callback = object : Callback {
                    public override fun callback(o: Any?) {
                        //notify updated complete
                        if(hasLiked.getValue() == false)
                        {
                            post.statistics.likesCount = post.statistics.likesCount - 1
                            postUpdatedAction?.execute()
                        }
                    }
                }

                if (hasLiked.getValue()) {
                    animateImageView(holder.btnLikeIcon!!, animationDidComplete)

                    val cd: ColorDrawable = ColorDrawable(Color.WHITE)
                    holder.btnLikeIcon?.setBackground(cd)

                    if (post.statistics.likesCount == 0) {
                        holder.likeCountContainer?.visibility = View.VISIBLE
                        holder.txtPostLikeCount?.setText("Liked")
                        post.statistics.likesCount = post.statistics.likesCount + 1
                        postUpdatedAction?.execute()
                    }
                }
                else {
                    animationDidComplete.execute()
                }
            }
        }

        // The button is always shown on these rows. Its LikeClickListener gets this adapter, the
        // shared flags, the post, the holder and the user id, so the listener starts from the
        // state worked out above.
        holder.btnLike?.visibility = View.VISIBLE
        holder.btnLike?.setOnClickListener(LikeClickListener(this, likeInProgress, hasLiked, post, holder, me))
    }

    /**
     * Pops imageView from 60% to full size about its centre over 600 ms. The overshoot
     * interpolator with tension 8 swings it past full size before it settles, and callback runs
     * when the animation ends.
     */
    internal fun animateImageView(imageView:ImageView, callback: Callback){
        val scale:Float = 0.6f

        // Scale up from the center of the ImageView
        val anim:ScaleAnimation =  ScaleAnimation(
                scale, 1f, scale, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

        anim.duration = 600

        // AnimationSet(true) applies the set's own interpolator to its children, so the overshoot
        // set below drives the scale animation.
        val animSet:AnimationSet = AnimationSet(true)
        animSet.isFillEnabled = true
        animSet.addAnimation(anim)
        animSet.interpolator = OvershootInterpolator(8f)

        animSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                callback.execute()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        imageView.startAnimation(animSet)

    }
}
