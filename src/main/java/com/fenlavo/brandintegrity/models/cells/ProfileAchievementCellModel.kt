/*
 * Holds one profile achievement and binds it into a list row view, reusing a recycled row when one
 * is passed in. The constructor stores the raw values, and init turns the numeric level into a
 * difficulty name. setupCell inflates or reuses the row, keeps its child views in a holder stored
 * in the view's tag, then fills in the text, progress bar, last-earned date and image. When no row
 * is passed in, layoutResId must be non-null.
 */
package com.fenlavo.brandintegrity.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.emoba.widgets.controls.EMTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProfileAchievementCellModel(var id: String?, var imageUrl: String?, title: String?, var factor: Int?, var description: String?, level: Int?, var lastEarnedDate: Date?, progress: Int?) : ListItemModel(R.layout.item_profile_achievement, title ?: "") {
    var progress: Int?
    var level: String

    enum class difficulty {
        Easy, Medium, Hard
    }

    init {
        this.progress = progress
        // The level is used as an index: 0 gives "Easy", 1 "Medium" and 2 "Hard", and null gives
        // "Discretionary". Any other value throws an index error.
        this.level = if (level == null) "Discretionary" else difficulty.values()[level].name
    }

    override fun setupCell(context: Context, currentView: View?, parent: ViewGroup, layoutResId: Int?, fragment: Fragment?): View {
        val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val convertView: View
        val holder: ProfileAchievementViewHolder

        // A reused view must carry a ProfileAchievementViewHolder in its tag, or the cast fails.
        if (currentView == null) {
            convertView = vi.inflate(layoutResId!!, parent, false)
            holder = ProfileAchievementViewHolder(convertView)
            convertView.tag = holder
        } else {
            convertView = currentView
            holder = currentView.tag as ProfileAchievementViewHolder
        }

        progress?.let {
            val progressBar = convertView.findViewById<ProgressBar>(R.id.achievementProgress)
            progressBar.progress = it
        }
        // Hiding the bar when progress is null keeps a reused row from showing another item's bar.
        convertView.findViewById<View>(R.id.achievementProgress).visibility = if (progress == null) View.GONE else View.VISIBLE
        holder.txtAchievementTitle.text = title
        // For example, a factor of 3 shows "x3", while null, zero or a negative factor shows
        // nothing.
        holder.txtAchievementFactor.text = if (factor != null && factor!! > 0) {
            "x$factor"
        } else {
            ""
        }

        holder.txtDescription.text = description
        holder.txtLevel.text = level
        // A null date leaves the old text in place, but the next line hides its container.
        lastEarnedDate?.let { holder.txtLastEarnedDate.text = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(it) }
        holder.lastEarnedHolder.visibility = if (lastEarnedDate == null) View.GONE else View.VISIBLE
        // A null URL loads the bundled unknown icon, and that same icon is the placeholder while a
        // remote image loads.
        if (imageUrl == null) {
            Glide.with(context).load(R.drawable.unknown_achievment_icon)
        } else {
            Glide.with(context).load(imageUrl)
        }.centerCrop().placeholder(R.drawable.unknown_achievment_icon).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivAchievement)
        return convertView
    }

    /**
     * As an inner class, each holder keeps a reference to the model that created it.
     */
    inner class ProfileAchievementViewHolder(view: View) {
        internal var ivAchievement: ImageView
        internal var txtAchievementTitle: EMTextView
        internal var txtAchievementFactor: EMTextView
        internal var txtDescription: EMTextView
        internal var txtLastEarnedDate: EMTextView
        internal var txtLevel: EMTextView
        internal var lastEarnedHolder: LinearLayout

        init {
            ivAchievement = view.findViewById(R.id.ivAchievement)
            txtAchievementTitle = view.findViewById(R.id.txtAchievementTitle)
            txtAchievementFactor = view.findViewById(R.id.txtAchievementFactor)
            txtDescription = view.findViewById(R.id.txtDescription)
            txtLastEarnedDate = view.findViewById(R.id.txtDateLastEarned)
            txtLevel = view.findViewById(R.id.txtLevel)
            lastEarnedHolder = view.findViewById(R.id.lastEarnedHolder)
        }
    }
}
