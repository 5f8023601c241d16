package com.fenlavo.brandintegrity.fragments.base

import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.emoba.delegates.OnBackPressedListener

/**
 * Base of the full-screen modals that BIActivity.showModalView adds to topFragmentContainer, each
 * with its own back stack entry. While a modal is on top, BIActivity hands Back to its
 * onBackPressed and every touch to its dispatchTouchEvent handler (setDispatchTouchEvent).
 * Subclasses draw their own Toolbar with titleBarSetupForModal from setupActionBar.
 */
open class BIBaseModalFragment : BIBaseFragment(), OnBackPressedListener {

    /**
     * Closes this modal: the soft keyboard is hidden and the modal's back stack entry popped.
     */
    fun dismiss() {
        BIActivity.hideKeyboard(activity)
        delegate?.hideModalView(false)
    }

    /**
     * Back closes the modal. Subclasses that first close something of their own override this.
     */
    override fun onBackPressed() {
        dismiss()
    }
}
