/*
 * Builds one list row for a profile activity entry, showing its date, an HTML description with
 * clickable links and an icon. setupCell inflates a new row or reuses a recycled one through the
 * view holder kept in the view's tag. On each bind it fills the summary placeholders, parses the
 * result as HTML, swaps the link spans for CustomURLSpan and loads the icon through Glide. Tapping
 * the row opens ActivityDetailFragment for activityId. Tapping a profile link opens
 * ProfileFragment, unless the link points at the signed-in user.
 */
package com.fenlavo.brandintegrity.models.cells

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.brandintegrity.fragments.activity.ActivityDetailFragment
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment
import com.fenlavo.emoba.widgets.controls.EMTextView

import java.util.Date

/**
 * activity must be a BIActivity, because both click handlers cast it to one, and any other type
 * throws ClassCastException on tap. summary is overwritten the first time the row is bound, so
 * later binds work on the already filled text.
 */
class ProfileActivityCellModel(
        var activity: Activity,
        var imageResId: Int,
        var date: Date,
        var summary: String,
        var activityId: String,
        var replacements: List<String>,
        var parentFragmentDelegate: BIBaseFragment)
    : ListItemModel(R.layout.item_profile_activity)
{
    enum class ProfileActivityType {
        ShowAll,
        PostsWritten,
        RecognitionsReceived,
        AchievementsReceived,
        CommentsWritten,
        PostsLiked,
        PostsShared,
        CommentsReceived,
        LikesReceived,
        PostsReviewed,
        RecognitionInProgressReturned,
        RecognitionInProgressPending,
        Other
    }

    override fun setupCell(context: Context, view: View?, parent: ViewGroup, layoutResId: Int?, fragment: Fragment?): View
    {
        var cellView = view

        // get a reference to the layout inflater service
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // inflate the relevant layout resource for the controller if it's a new item
        var viewHolder: ProfileDirectReportsViewHolder

        if (cellView == null)
        {
            // A new row can only be inflated with a layout id; a recycled view ignores layoutResId
            // entirely.
            if (layoutResId == null) throw NullPointerException()
            cellView = inflater.inflate(layoutResId, parent, false) as View
            viewHolder = ProfileDirectReportsViewHolder(cellView)
            cellView.tag = viewHolder
        } else
        {
            // The recycled view must carry this class's holder in its tag, or the cast throws.
            viewHolder = view!!.tag as ProfileDirectReportsViewHolder
        }

        // Set again on every bind so a recycled row opens the detail for the model now bound to
        // it, not the previous one.
        cellView.setOnClickListener {
            val activityDetailFragment = ActivityDetailFragment()

            activityDetailFragment.setParentFragmentDelegate(this@ProfileActivityCellModel.parentFragmentDelegate)
            activityDetailFragment.setActivityModelId(this@ProfileActivityCellModel.activityId)
            (this@ProfileActivityCellModel.activity as BIActivity).requestFragmentChange(activityDetailFragment, false)
        }

        // A null date string from BIDateUtils shows as an empty date instead of the row's old
        // text.
        viewHolder.txtDate.text = BIDateUtils.getCellDateString(date) ?: ""

        // Swap each link span for a CustomURLSpan so profile links open in-app and are drawn without underline
        val sequence = android.text.Html.fromHtml(buildDescriptionString())
        val strBuilder = SpannableString(sequence)
        val urls = strBuilder.getSpans(0, strBuilder.length, URLSpan::class.java)

        for (span in urls)
        {
            // Bounds are read before removeSpan, because once the span is detached getSpanStart
            // and getSpanEnd return -1.
            val start = strBuilder.getSpanStart(span)
            val end = strBuilder.getSpanEnd(span)
            strBuilder.removeSpan(span)
            val myURLSpan = CustomURLSpan(span.url, this.activity)
            // Flags of 0 attach the replacement span over the same range the original link
            // covered.
            strBuilder.setSpan(myURLSpan, start, end, 0)
        }

        viewHolder.txtDescription.text = strBuilder
        viewHolder.txtDescription.setTextColor(context.resources.getColor(R.color.text_color_dk_gray))
        viewHolder.txtDescription.setLinkTextColor(context.resources.getColor(R.color.colorPrimary))
        // Without LinkMovementMethod, taps on the text never reach CustomURLSpan.onClick.
        viewHolder.txtDescription.movementMethod = LinkMovementMethod.getInstance()

        // imageResId is a drawable resource id and is loaded like any other Glide model.
        Glide.with(context).load(imageResId)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<Int, GlideDrawable> {
                    override
                    fun onResourceReady(resource: GlideDrawable, model: Int?, target: Target<GlideDrawable>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                        // Tints the icon light gray only after a successful load; returning false
                        // lets Glide still place the drawable itself.
                        viewHolder.ivActivityIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorLightGray))
                        return false
                    }

                    override
                    fun onException(e: Exception, model: Int?, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
                        // Returning false leaves failure handling to Glide's default behaviour.
                        return false
                    }
                })
                .into(viewHolder.ivActivityIcon)

        return cellView
    }

    /**
     * Each "{i}" is replaced by replacements[i], case-sensitively. For example, "{0} liked {1}"
     * with ["X", "Y"] becomes "X liked Y". Placeholders with no matching entry stay literal, and
     * entries with no placeholder are ignored.
     */
    private fun buildDescriptionString() : String
    {
        // Fill the numbered {n} placeholders in the summary with their replacements
        var index = 0
        for (str in replacements)
        {
            this.summary = this.summary.replace("{" + index + "}", str, false)
            index++
        }

        return this.summary
    }

    // Inner class to provide a view holder design pattern for this cell
    inner class ProfileDirectReportsViewHolder(view: View)
    {
        internal var ivActivityIcon = view.findViewById(R.id.ivActivityIcon) as ImageView
        internal var txtDate = view.findViewById(R.id.txtDate) as EMTextView
        internal var txtDescription = view.findViewById(R.id.txtDescription) as EMTextView
    }

    /**
     * Link span that draws its text without an underline and handles profile links inside the app.
     */
    private inner class CustomURLSpan (url: String, internal var activity: Activity) : URLSpan(url)
    {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }

        override fun onClick(widget: View) {
            // Parsing and then calling toString gives back the link text, which the prefix check
            // below relies on.
            val url = Uri.parse(this.url).toString()
            if (url.startsWith("/Profile/Index/"))
            {
                val profileFragment = ProfileFragment()
                // 15 is the length of "/Profile/Index/", so "/Profile/Index/42" gives userId "42".
                // Links with any other prefix do nothing on tap.
                profileFragment.userId = url.substring(15)
                // A link to the signed-in user's own profile does not navigate.
                if (profileFragment.userId != BIAppState.getInstance().currUser.userId)
                {
                    profileFragment.mode = ProfileFragment.ProfileMode.UserProfile
                    (this.activity as BIActivity).requestFragmentChange(profileFragment, false)
                }
            }
        }
    }
}
