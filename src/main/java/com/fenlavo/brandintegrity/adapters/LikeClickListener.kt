/*
 * Toggles the current user's like on a feed post when the like button is tapped. The post's count
 * and like list are changed locally first, and then adapter.toggleLike sends the change. likeBusy
 * is set at the start and cleared only in toggleLike's callback, so taps in between change
 * nothing. For a like, the icon animation runs to its end before the list is refreshed and the
 * request is made.
 */
package com.fenlavo.brandintegrity.adapters

import android.view.View

import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.models.ActivityFeedItem
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.models.ClosureBoolean

import timber.log.Timber

class LikeClickListener(private val adapter: ActivityAdapter,
                        private val likeBusy: ClosureBoolean,
                        private val userLiked: ClosureBoolean,
                        private val post: ActivityFeedItem,
                        private val holder: ActivityAdapter.ViewHolder,
                        private val currentUserId: String) : View.OnClickListener {
    override fun onClick(view: View) {
        Timber.d("likeAction: ")

        if (!likeBusy.value) {
            likeBusy.value = true

            // userLiked is only read here; this listener never sets it.
            if (!userLiked.value) {
                post.statistics.likesCount++
                if (BIAppState.getInstance().currUserModel != null) {

                    // The likeModel from BIAppState is added only when a current user model is
                    // set, but the count goes up either way.
                    post.likes.add(BIAppState.getInstance().likeModel)
                }

                adapter.animateImageView(holder.btnLikeIcon!!, object : Callback {
                    override fun callback(o: Any?) {
                        adapter.notifyDataSetChanged()
                        adapter.toggleLike(true, post.id, object : Callback {
                            override fun callback(o: Any?) {
                                likeBusy.value = false
                            }
                        })
                    }
                })

            } else {
                post.statistics.likesCount--
                // drop the current user's likes from the post
                val remainingLikes = post.likes
                        .filter { like -> like.getSafeModel().user.id != currentUserId }
                post.likes.clear()
                post.likes.addAll(remainingLikes)

                adapter.notifyDataSetChanged()
                Timber.d("unlike???")
                adapter.toggleLike(false, post.id, object : Callback {
                    override fun callback(o: Any?) {
                        likeBusy.value = false
                    }
                })
            }

        }

        // This runs on every tap, including when likeBusy made the tap change nothing.
        if (adapter.postUpdatedAction != null) {
            adapter.postUpdatedAction!!.callback(post)
        }
    }

}
