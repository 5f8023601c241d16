/*
 * Shows a bottom sheet that offers two kinds of post. setupDialog inflates the sheet, empties its
 * button container, then adds one row per PostTypeModel built by buildSelectionBtn. Picking a row
 * opens the matching modal through the hosting BIActivity and closes the sheet. The cancel button
 * only closes it.
 */
package com.fenlavo.brandintegrity.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.fragments.recognition.PostRecognitionModalFragment
import com.fenlavo.brandintegrity.fragments.recognition.PostShoutOutModalFragment
import com.fenlavo.emoba.widgets.controls.EMTextView

class PostSelectSheetDialogFragment : BottomSheetDialogFragment() {

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView = View.inflate(context, R.layout.bottom_sheet_post_select, null)
        dialog.setContentView(contentView)
        val container = contentView.findViewById<LinearLayout>(R.id.btnContainerView)
        val btnCancel = contentView.findViewById<EMTextView>(R.id.btnCancel)
        // Clears whatever the layout already puts in the container, so the sheet shows only the
        // rows generated below.
        container.removeAllViews()


        // The order of this list sets the top-to-bottom order of the rows, so adding an entry here
        // is enough to add a row.
        val buttons = mutableListOf(
                PostTypeModel("Post a Recognition", "Recognize a co-worker for their great deeds. This will earn them and you some reward points.", View.OnClickListener {
                    // Each action assumes the host context is a BIActivity, opens the modal there,
                    // and only then dismisses this sheet.
                    val modal = PostRecognitionModalFragment()
                    (context as BIActivity).showModalView(modal, true)
                    dismiss()
                }),
                PostTypeModel("Post a Shout Out", "Thank a co-worker for their great deeds. This will not earn any rewards points.", View.OnClickListener {
                    val modal = PostShoutOutModalFragment()
                    (context as BIActivity).showModalView(modal, true)
                    dismiss()
                })
        )


        for (postType in buttons) {
            container.addView(this.buildSelectionBtn(postType))
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }


    }

    private fun buildSelectionBtn(postType: PostTypeModel): View {
        // Needs the fragment to be attached, since both activity and context are forced non-null
        // here.
        val inflater = activity!!.layoutInflater
        val btnView = inflater.inflate(R.layout.item_button, null)
        val title = btnView.findViewById<EMTextView>(R.id.btn)
        val description = btnView.findViewById<EMTextView>(R.id.description)

        title.setTextColor(ContextCompat.getColor(context!!, R.color.client_blue))
        title.setText(postType.title)
        description.setText(postType.description)
        // The listener is set on the whole row, so tapping the description also triggers the
        // action.
        btnView.setOnClickListener(postType.clickAction)

        return btnView
    }

    class PostTypeModel(var title: String, var description: String, var clickAction: View.OnClickListener)

}
