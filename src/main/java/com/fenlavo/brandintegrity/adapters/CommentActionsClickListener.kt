/*
 * Handles a tap on a comment's actions control by opening CommentActionsDialogFragment, whose edit
 * action hands the comment to ActivityDetailFragment and whose delete action first asks for
 * confirmation. On confirm, the comment's cell is taken out of the adapter's list at once and then
 * a delete request is sent. A 204 reply also drops the comment from the post's own comment list,
 * resyncs the post's comment count and reports the post through postUpdatedAction. Any other
 * outcome puts the cell back and shows an error dialog.
 */
package com.fenlavo.brandintegrity.adapters

import android.view.View

import com.fenlavo.brandintegrity.fragments.activity.ActivityDetailFragment
import com.fenlavo.brandintegrity.fragments.activity.CommentActionsDialogFragment
import com.fenlavo.brandintegrity.models.ActivityCellModel
import com.fenlavo.brandintegrity.models.ActivityCommentModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.modals.EMDialog

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

/**
 * The comment, the adapter and the cell model are all captured at construction, and the delete
 * path reads and changes the adapter's shared data list directly.
 */
class CommentActionsClickListener(private val cmnt: ActivityCommentModel,
                                  private val adapter: ActivityAdapter,
                                  private val holder: ActivityAdapter.ViewHolder,
                                  private val model: ActivityCellModel) : View.OnClickListener {
    override fun onClick(view: View) {
        val fragment = CommentActionsDialogFragment()

        fragment.editAction =
                View.OnClickListener {
                    // The cast throws ClassCastException unless the adapter's fragment is an
                    // ActivityDetailFragment, so editing works only from that screen.
                    val frag = adapter.fragment as ActivityDetailFragment
                    frag.showEditCommentView(cmnt)
                }

        fragment.deleteAction =
                View.OnClickListener {
                    EMDialog.EMDialogBuilder(adapter.fragment.activity, EMDialog.ModalType.Message)
                            .setTitle("Warning!")
                            .setMsg("Are you sure you wish to delete this comment?")
                            .setOkBtnText("Delete")
                            .setOkCallback(object : Callback {
                                override fun callback(o: Any?) {
                                    // The post comes from adapter.getActivity over the whole data
                                    // list. When it yields null, nothing is removed, no request is
                                    // sent and only the error dialog in the else branch is shown.
                                    val post = adapter.getActivity(adapter.data)
                                    if (post != null) {
                                        // remove the comment cell right away, before the server confirms
                                        val index = adapter.data.indexOf(model)
                                        adapter.data.remove(model)
                                        adapter.notifyDataSetChanged()
                                        // restoreCell reinserts only if the cell was found and is
                                        // not already back, and it clamps the position to the
                                        // current size. For example, index 5 with 3 items left
                                        // inserts at 3, the end.
                                        fun restoreCell() {
                                            if (index >= 0 && !adapter.data.contains(model)) {
                                                adapter.data.add(minOf(index, adapter.data.size), model)
                                                adapter.notifyDataSetChanged()
                                            }
                                        }
                                        // When api is null, no request is sent and the cell is put back.
                                        adapter.fragment.api?.deleteComment(post.id, cmnt.id)?.enqueue(object : retrofit2.Callback<ResponseBody> {
                                            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                                // Only status 204 counts as success. Any other code,
                                                // 200 included, is passed to onFailure as an "HTTP
                                                // <code>" throwable; for example, a 500 reply
                                                // restores the cell and shows the error dialog.
                                                if (response.code() == 204) {
                                                    // If the cell has reappeared in the list by the time
                                                    // the reply arrives, it is removed again; otherwise
                                                    // the list is left as it is.
                                                    if (adapter.data.contains(model)) {
                                                        adapter.data.remove(model)
                                                        adapter.notifyDataSetChanged()
                                                    }
                                                    // Removal goes through the iterator so the list can
                                                    // change while it is walked, and every comment with
                                                    // this id is dropped, not just the first.
                                                    val cmnts = post.comments.iterator()
                                                    while (cmnts.hasNext()) {
                                                        val comment = cmnts.next()
                                                        if (comment.id == cmnt.id) {
                                                            cmnts.remove()
                                                        }
                                                    }
                                                    // The count is reset from the list size rather than
                                                    // decremented; for example, 4 comments minus this
                                                    // one gives 3.
                                                    post.statistics.commentsCount = post.comments.size
                                                    adapter.notifyDataSetChanged()
                                                    if (adapter.postUpdatedAction != null) {
                                                        adapter.postUpdatedAction!!.callback(post)
                                                    }
                                                } else {
                                                    onFailure(call, Throwable("HTTP " + response.code()))
                                                }
                                            }

                                            // Failures to get any response land here, and
                                            // onResponse passes any non-204 status on to here as
                                            // well.
                                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                                // The cell is restored before the error dialog
                                                // appears, so the list is already back when the user
                                                // sees the message.
                                                restoreCell()
                                                EMDialog.EMDialogBuilder(adapter.fragment.activity, EMDialog.ModalType.Warning)
                                                        .setTitle("Error!")
                                                        .setOkBtnText("Ok")
                                                        .setMsg("An error occurred processing your request. Please try again later. If this issue persists please contact support at _.")
                                                        .build()
                                                        .show()
                                            }
                                        }) ?: restoreCell()
                                    } else {
                                        EMDialog.EMDialogBuilder(adapter.fragment.activity, EMDialog.ModalType.Warning)
                                                .setTitle("Error!")
                                                .setOkBtnText("Ok")
                                                .setMsg("An error occurred processing your request. Please try again later. If this issue persists please contact support at _.")
                                                .build()
                                                .show()
                                    }
                                }
                            })
                            .setCancelBtnText("Cancel")
                            .build()
                            .show()
                }

        // activity!! throws a NullPointerException if the adapter's fragment is not attached to an
        // activity when the tap happens.
        fragment.show(adapter.fragment.activity!!.supportFragmentManager, fragment.tag)
    }
}
