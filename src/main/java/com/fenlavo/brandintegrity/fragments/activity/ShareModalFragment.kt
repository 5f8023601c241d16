package com.fenlavo.brandintegrity.fragments.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brandintegrity.R
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.fragments.base.BIBaseModalFragment
import com.fenlavo.brandintegrity.fragments.base.DataParentDelegate
import com.fenlavo.brandintegrity.models.ActivityFeedItem
import com.fenlavo.brandintegrity.models.request.ShareActivityReq
import com.fenlavo.brandintegrity.models.response.UserSearchRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.brandintegrity.widgets.autocomplete.AutoCompleteItem
import com.fenlavo.brandintegrity.widgets.autocomplete.AutoCompleteTagControl
import com.fenlavo.brandintegrity.widgets.delegates.SearchCallback
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.google.gson.JsonObject

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Modal that shares a post with colleagues: people are picked by user search, as the recognition
 * form picks its recipients, a comment is added, and Share sends both to the server. On success
 * the post's share count goes up, the parent list is told, and the modal closes.
 */
class ShareModalFragment : BIBaseModalFragment() {
    private var post: ActivityFeedItem? = null

    fun setActivityModel(post: ActivityFeedItem) {
        this.post = post
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_modal_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tagControl = view.findViewById<AutoCompleteTagControl>(R.id.tagControl)
        tagControl.setTxtLabel("Share with:")
        // Any number of people may be picked (-1: no cap).
        tagControl.setMaxSelectionAmount(-1)
        tagControl.setSearchTermEnteredCallback(object : SearchCallback {
            override fun search(searchTerm: String, callback: Callback) {
                api?.userSearch(searchTerm, 0, 20)
                        ?.subscribeOn(Schedulers.newThread())
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe(object : Observer<UserSearchRes> {
                            override fun onSubscribe(d: Disposable) {}

                            override fun onNext(userSearchRes: UserSearchRes) {
                                // The signed-in user is left out of the suggestions.
                                val items = ArrayList<AutoCompleteItem>()
                                for (user in userSearchRes.searchUsers) {
                                    if (user.id != BIAppState.getInstance().currUser?.userId)
                                        items.add(AutoCompleteItem(user.id, user.userDisplayName, user.dropDownText, user.profilePictureUrl))
                                }
                                callback.callback(items)
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                            }

                            override fun onComplete() {}
                        })
            }
        })
        // The veil behind the form takes the touches, so nothing under the modal reacts.
        view.setOnTouchListener { _, _ -> true }
    }

    override fun onResume() {
        super.onResume()
        setupActionBar()
    }

    override fun setupActionBar() {
        val v = view ?: return
        val white = resources.getColor(R.color.white)
        val left = listOf(TBTool(TBOptions.ToolType.TextBtn, "Cancel", white, Callback { dismiss() }))
        val right = listOf(TBTool(TBOptions.ToolType.TextBtn, "Share", white, Callback { share() }))
        titleBarSetupForModal(v.findViewById<Toolbar>(R.id.toolbar), TBOptions(left, right, R.color.white, R.color.colorPrimary, "Share"))
    }

    private fun share() {
        val post = this.post ?: return
        val v = view ?: return
        val userIds = v.findViewById<AutoCompleteTagControl>(R.id.tagControl).selectedItems.map { it.id }
        val comment = v.findViewById<EMEditText>(R.id.etShareComment).`val`()
        delegate?.showActivityIndicator()
        api?.shareActivity(post.id, ShareActivityReq(userIds, comment))
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : Observer<JsonObject> {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onNext(res: JsonObject) {
                        delegate?.hideActivityIndicator()
                        post.statistics.sharesCount += 1
                        (parentFragmentDelegate as? DataParentDelegate)?.updateChildItem(post)
                        dismiss()
                    }

                    override fun onError(e: Throwable) {
                        delegate?.hideActivityIndicator()
                        EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning).setTitle("Error!")
                                .setOkBtnText("Ok")
                                .setMsg("The post could not be shared. Please try again.")
                                .build().show()
                    }

                    override fun onComplete() {}
                })
    }
}
