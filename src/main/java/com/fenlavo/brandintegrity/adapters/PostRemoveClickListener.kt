/*
 * Asks the user to confirm removal of a feed post and, on confirm, sends a delete request for it
 * through the adapter's fragment api. A 204 reply reports the post to postUpdatedAction and then
 * pops the fragment back stack. Any other reply, or a call that gets no response, shows an error
 * dialog and leaves the screen as it is. Nothing is changed locally before the server replies.
 */
package com.fenlavo.brandintegrity.adapters

import android.view.View

import com.fenlavo.brandintegrity.models.ActivityFeedItem
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.modals.EMDialog

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

/**
 * post and adapter are set once in the secondary constructor and never reassigned.
 */
class PostRemoveClickListener: View.OnClickListener {
    private var post: ActivityFeedItem
    private var adapter: ActivityAdapter

    constructor(adapter: ActivityAdapter, post: ActivityFeedItem) {
        this.post = post
        this.adapter = adapter
    }

    override fun onClick(view: View) {
        EMDialog.EMDialogBuilder(adapter.fragment.activity, EMDialog.ModalType.Message)
                .setTitle("Warning!")
                .setMsg("You are about to remove a post from the system. Once removed, there is no way for the post to be retrieved. If you still wish to proceed, click the 'Remove' button below.")
                .setOkBtnText("Remove")
                .setOkCallback(object : Callback {
                    override fun callback(o: Any?) {
                        // If api is null, or deletePost yields null, no request is sent and no
                        // dialog follows the confirmation.
                        adapter.fragment.api?.deletePost(post.id)?.enqueue(object : retrofit2.Callback<ResponseBody> {
                            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                // Only 204 counts as success; for example, a 200 or 404 reply
                                // reaches onFailure as "HTTP 200" or "HTTP 404".
                                if (response.code() == 204) {
                                    if (adapter.postUpdatedAction != null) {
                                        adapter.postUpdatedAction!!.callback(post)
                                    }
                                    // postUpdatedAction runs before the pop, and fragmentManager!!
                                    // throws if the fragment is detached when the reply arrives.
                                    adapter.fragment.fragmentManager!!.popBackStack()
                                } else {
                                    onFailure(call, Throwable("HTTP " + response.code()))
                                }
                            }

                            // Failures to get any response land here, and onResponse passes any
                            // non-204 status on to here as well.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                EMDialog.EMDialogBuilder(adapter.fragment.activity, EMDialog.ModalType.Warning)
                                        .setTitle("Error!")
                                        .setOkBtnText("Ok")
                                        .setMsg("An error occurred processing your request. Please try again later. If this issue persists please contact support at _.")
                                        .build()
                                        .show()
                            }
                        })
                    }
                })
                .setCancelBtnText("Cancel")
                .build()
                .show()
    }
}
