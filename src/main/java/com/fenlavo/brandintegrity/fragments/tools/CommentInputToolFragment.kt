/*
 * Shows a comment-entry tool in one of two layouts, chosen by mode, with save and cancel listeners
 * and a live "n/300" character counter. Callers configure it with chained setters that only store
 * values in fields. onCreateView and onViewCreated read those fields, so mode and actions must be
 * set before the view is created to take effect. Text given before the view exists is kept and
 * copied into the field only in Edit mode. getCommentTxt reads back from the live edit field.
 */
package com.fenlavo.brandintegrity.fragments.tools

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import butterknife.BindView
import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView

class CommentInputToolFragment : BIBaseFragment() {

    /**
     * Listeners and callback are handed to views in onViewCreated, so setting them later does not
     * rewire existing views.
     */
    private var saveAction: View.OnClickListener? = null
    private var cancelAction: View.OnClickListener? = null
    private var backButtonPressedAction: Callback? = null
    private var mode = CommentMode.Add
    /**
     * Holds text given before the view exists so Edit mode can apply it once the field is found.
     */
    private var commentText = ""

    /**
     * None inflates the Add layout but gets no listeners or text in onViewCreated.
     */
    enum class CommentMode {
        Add, None, Edit
    }

    @BindView(R.id.txtCharCount) @JvmField
    internal var txtCharCount: EMTextView? = null

    @BindView(R.id.txtCommentBody) @JvmField
    internal var txtCommentBody: EMEditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Layout is fixed at inflation time from the current mode.
        val rootView = when (mode) {
            CommentMode.Add -> inflater.inflate(R.layout.fragment_comment_add_view, container, false)
            CommentMode.Edit -> inflater.inflate(R.layout.fragment_comment_edit_view, container, false)
            else -> inflater.inflate(R.layout.fragment_comment_add_view, container, false)
        }
        // Binds the annotated fields, which onViewCreated then looks up again by id.
        ButterKnife.bind(this, rootView)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        when (mode) {
            // Add mode wires only the comment button to saveAction and leaves cancelAction unused
            // and stored text unapplied.
            CommentMode.Add -> {
                (view.findViewById<View>(R.id.btnComment) as LinearLayout).setOnClickListener(saveAction)
                txtCharCount = view.findViewById<View>(R.id.txtCharCount) as EMTextView
                txtCommentBody = view.findViewById<View>(R.id.txtCommentBody) as EMEditText
            }
            CommentMode.Edit -> {
                val btnSave = view.findViewById<View>(R.id.btnSave) as EMTextView
                val btnCancel = view.findViewById<View>(R.id.btnCancel) as EMTextView
                txtCharCount = view.findViewById<View>(R.id.txtCharCount) as EMTextView
                txtCommentBody = view.findViewById<View>(R.id.txtCommentBody) as EMEditText

                // An empty stored comment leaves the field as the layout provides it.
                if (commentText != "" && txtCommentBody != null) {
                    txtCommentBody?.setText(commentText)
                }

                if (txtCharCount != null) {
                    // Counter starts from the stored text, e.g. a 12-character comment shows
                    // "12/300".
                    updateCharCount(commentText.length)
                }

                btnSave.setOnClickListener(saveAction)
                btnCancel.setOnClickListener(cancelAction)
            }

            else -> {
            }
        }

        txtCommentBody?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Counts the whole field rather than the changed range, so pastes and deletions
                // still give the total length.
                updateCharCount(txtCommentBody?.text?.length!!)
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Passes the back/dismissal callback to the edit field.
        txtCommentBody?.keyboardDismissalAction = backButtonPressedAction

        // Give the view time to settle before focusing the comment field
        Handler().postDelayed({
            // Runs 700 ms after onViewCreated.
            txtCommentBody?.requestFocusFromTouch()
        }, 700)
    }


    private fun updateCharCount(textCount: Int) {
        if (txtCharCount != null) {
            // The 300 is only displayed; nothing here stops input past it.
            val txtThumbFormat = "$textCount/300"
            txtCharCount?.text = txtThumbFormat
        }
    }

    fun setSaveAction(saveAction: View.OnClickListener): CommentInputToolFragment {
        this.saveAction = saveAction
        return this
    }

    fun setCancelAction(cancelAction: View.OnClickListener): CommentInputToolFragment {
        this.cancelAction = cancelAction
        return this
    }

    fun setBackButtonPressedAction(backButtonPressedAction: Callback): CommentInputToolFragment {
        this.backButtonPressedAction = backButtonPressedAction
        return this
    }

    /**
     * Before the view exists both null checks fail, so only commentText is stored.
     */
    fun setCommentTxt(currentComment: String): CommentInputToolFragment {
        if (txtCommentBody != null) {
            txtCommentBody?.setText(currentComment)
        }
        if (txtCharCount != null) {
            updateCharCount(currentComment.length)
        }
        commentText = currentComment
        return this
    }

    fun getCommentTxt(): String? {
        return txtCommentBody?.`val`()
    }

    /**
     * Must be called before the fragment's view is created to choose the layout and wiring.
     */
    fun setMode(mode: CommentMode): CommentInputToolFragment {
        this.mode = mode

        return this
    }

}
