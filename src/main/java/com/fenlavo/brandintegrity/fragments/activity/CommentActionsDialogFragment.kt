/*
 * Shows a bottom sheet with edit, delete and cancel buttons for a comment. The caller stores click
 * listeners through the setters before the sheet is shown. setupDialog inflates the layout and
 * wires each button to dismiss the dialog and then forward the click to its stored listener.
 * Cancel only dismisses.
 */
package com.fenlavo.brandintegrity.fragments.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.support.design.widget.BottomSheetDialogFragment
import android.view.View

import com.brandintegrity.R
import com.fenlavo.emoba.widgets.controls.EMTextView

class CommentActionsDialogFragment : BottomSheetDialogFragment() {

    /**
     * Stays null until setEditAction is called, so a tap on edit with no listener just closes the
     * sheet.
     */
    internal var editAction: View.OnClickListener? = null
    internal var deleteAction: View.OnClickListener? = null

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        val contentView = View.inflate(context, R.layout.bottom_sheet, null)
        dialog.setContentView(contentView)

        val btnEdit: EMTextView = contentView.findViewById(R.id.btnEdit)
        val btnDelete: EMTextView = contentView.findViewById(R.id.btnDelete)
        val btnCancel: EMTextView = contentView.findViewById(R.id.btnCancel)

        if (btnEdit != null) {
            // The dialog is dismissed before the listener runs, so the listener is called while
            // the sheet is already closing.
            btnEdit.setOnClickListener { v ->
                dialog.dismiss()
                editAction?.onClick(v)
            }
        }

        if (btnDelete != null) {
            btnDelete.setOnClickListener { v ->
                dialog.dismiss()
                deleteAction?.onClick(v)
            }
        }

        if (btnCancel != null) {
            btnCancel.setOnClickListener { dialog.dismiss() }
        }

    }

    fun setEditAction(editAction: View.OnClickListener) {
        this.editAction = editAction
    }

    fun setDeleteAction(deleteAction: View.OnClickListener) {
        this.deleteAction = deleteAction
    }
}
