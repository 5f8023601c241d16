/*
 * Shows the list of users who liked an activity and sets up the title bar for that screen. The
 * caller hands the likes over through setActivityLikes, and onViewCreated wraps that list in a
 * LikesAdapter attached to the list view. On each resume the fragment shows the action bar and,
 * when a delegate is present, runs the setupActionBar callback, which sends a back button and a
 * post button to the delegate. Tapping a row opens that user's profile through the hosting
 * BIActivity.
 */
package com.fenlavo.brandintegrity.fragments.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import butterknife.ButterKnife
import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment
import com.fenlavo.brandintegrity.models.ActivityLikeModel
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView
import java.util.ArrayList
import java.util.Arrays

class ActivityLikesFragment : BIBaseFragment() {

    /**
     * Replaced wholesale by setActivityLikes; until then it is empty, which yields an empty list.
     */
    private var likes: List<ActivityLikeModel> = ArrayList()
    private var adapter: LikesAdapter? = null

    /**
     * Builds the title bar options anew each time it runs; the response argument is ignored.
     */
    internal var setupActionBar: Callback = object : Callback {
        override fun callback(response: Any?) {


            // Opens the post picker only while the fragment is still attached to an activity.
            val postAction = object : Callback {
                override fun callback(response: Any?) {
                    if (activity != null) {
                        showPostPicker()
                    }
                }
            }

            // Asks the delegate to go back. Then, when at most one entry remains on the back
            // stack, it has the active tab fragment set up its own title bar again.
            val backAction = object : Callback {
                override fun callback(response: Any?) {
                    if (delegate != null) {
                        delegate!!.requestViewBack()
                    }

                    if (activity!!.supportFragmentManager.backStackEntryCount <= 1) {
                        (activity as BIActivity).activeTabFragment?.setupActionBar()
                    }


                }
            }

            val leftToolItems = ArrayList(Arrays.asList(TBTool(TBOptions.ToolType.BackBtn, backAction)))
            val rightToolItems = ArrayList(Arrays.asList(TBTool(TBOptions.ToolType.PostIcon, postAction)))
            val titleBarOpt = TBOptions(leftToolItems, rightToolItems, R.color.white, R.color.colorPrimary, "People Who Like This")

            // Without a delegate the options are built but never applied.
            if (delegate != null) {
                delegate!!.titleBarSetup(titleBarOpt)
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_activity_detail, container, false)
        ButterKnife.bind(this, v)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter captures the list held in likes at this moment. setActivityLikes must
        // therefore run before the view is created for its rows to appear.
        adapter = LikesAdapter(activity!!, R.layout.item_activity_like, likes)
        val listView = this.view!!.findViewById<View>(com.fenlavo.brandintegrityandroid.R.id.listView) as ListView?
        listView?.adapter = adapter

    }

    /**
     * Skips the callback entirely when no delegate is set.
     */
    override fun setupActionBar() {
        if (delegate != null) {
            setupActionBar.callback(null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so this screen's bar is applied again each time the fragment
        // returns to the foreground.
        showActionBar(true, resources.getColor(R.color.colorPrimary))
        setupActionBar()
    }


    /**
     * The context must be an Activity, and a BIActivity for row taps, because getView casts it to
     * both.
     */
    inner class LikesAdapter(internal var context: Context, internal var layoutResourceId: Int, data: List<ActivityLikeModel>) : ArrayAdapter<ActivityLikeModel>(context, layoutResourceId, data) {

        internal var data: List<ActivityLikeModel>? = data

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            val holder: ViewHolder

            // Reuses a recycled row and its cached ViewHolder when one is given. Otherwise it
            // inflates a new row and stores a fresh holder in its tag.
            if (row == null) {
                val inflater = (context as Activity).layoutInflater
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder(row!!)
                row.tag = holder
            } else {
                holder = row.tag as ViewHolder
            }

            val model = data!![position]
            // Loads the liker's picture cropped to fill the icon, showing a placeholder until it
            // arrives. Both the source and the resized image are cached on disk.
            Glide.with(context)
                    .load(model.getSafeModel().user.profilePictureUrl)
                    .centerCrop()
                    .placeholder(R.drawable.gallery_icon)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.getIvLikeIcon()!!)

            holder.getTxtCommentName()?.setText(model.getSafeModel().user.displayName)
            // A new listener is set on every bind, so a recycled row always opens the profile for
            // the like it currently shows.
            holder.getContainerView()?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val modal = ProfileFragment()
                    modal.userId = model.user.id
                    modal.mode = ProfileFragment.ProfileMode.UserProfile
                    (context as BIActivity).requestFragmentChange(modal, false)
                }
            })

            return row
        }


        /**
         * Caches the row's child views so that rebinding a recycled row skips the lookups. The
         * non-null casts throw if the row layout lacks any of these ids.
         */
        inner class ViewHolder(view: View) {
            private var ivLikeIcon: ImageView? = null
            private var btnNextArrow: ImageView? = null
            private var txtCommentName: EMTextView? = null
            private var containerView: RelativeLayout? = null

            init {
                this.ivLikeIcon = view.findViewById<View>(R.id.ivLikeIcon) as ImageView
                this.btnNextArrow = view.findViewById<View>(R.id.btnNextArrow) as ImageView
                this.txtCommentName = view.findViewById<View>(R.id.txtCommentName) as EMTextView
                this.containerView = view.findViewById<View>(R.id.containerView) as RelativeLayout

            }

            fun getIvLikeIcon(): ImageView? {
                return ivLikeIcon
            }

            fun setIvLikeIcon(ivLikeIcon: ImageView?) {
                this.ivLikeIcon = ivLikeIcon
            }

            fun getBtnNextArrow(): ImageView? {
                return btnNextArrow
            }

            fun setBtnNextArrow(btnNextArrow: ImageView?) {
                this.btnNextArrow = btnNextArrow
            }

            fun getTxtCommentName(): EMTextView? {
                return txtCommentName
            }

            fun setTxtCommentName(txtCommentName: EMTextView?) {
                this.txtCommentName = txtCommentName
            }

            fun getContainerView(): RelativeLayout? {
                return containerView
            }

            fun setContainerView(containerView: RelativeLayout?) {
                this.containerView = containerView
            }
        }
    }


    /**
     * Only swaps the field; it neither notifies nor rebuilds an adapter that already exists.
     */
    fun setActivityLikes(likes: List<ActivityLikeModel>) {
        this.likes = likes
    }

}
