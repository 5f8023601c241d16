/*
 * Drives a bottom toolbar for forms, made of a page-dot indicator, a character counter and a close
 * button. Options and close visibility are stored by setters and applied in onViewCreated. The
 * update methods write to the live view and do nothing while the fragment has no view. The close
 * button clears focus from the edit text given through setDelegateET.
 */
package com.fenlavo.brandintegrity.fragments.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.models.BottomToolbarOptions
import com.fenlavo.brandintegrity.widgets.DotPageIndicator
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView

class FormInputToolFragment : BIBaseFragment() {

    /**
     * Kept so onViewCreated can apply visibility set before the view existed.
     */
    private var btnCloseVisible = false
    private var options: BottomToolbarOptions? = null
    private var delegateET: EMEditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_form_input_tool, container, false)
        ButterKnife.bind(this, rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The tool's view ids come from the brandintegrityandroid resource package
        getView().findViewById<DotPageIndicator>(com.fenlavo.brandintegrityandroid.R.id.vpiPageIndicator)?.isSnap = true
        // Fills the dots with the primary button color.
        getView().findViewById<DotPageIndicator>(com.fenlavo.brandintegrityandroid.R.id.vpiPageIndicator)?.setFillColor(resources.getColor(R.color.primary_button_color))

        // Without options the indicator keeps its layout page count and position.
        if (options != null) {
            getView().findViewById<DotPageIndicator>(com.fenlavo.brandintegrityandroid.R.id.vpiPageIndicator)?.numPages = options?.numPages!!
            getView().findViewById<DotPageIndicator>(com.fenlavo.brandintegrityandroid.R.id.vpiPageIndicator)?.currPageNum = options?.currPageNum!!
        }

        // Counter stays blank until the first updateCharCount call.
        getView().findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.txtCharCount)?.text = ""

        getView().findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnClose)?.visibility =
                if (btnCloseVisible) View.VISIBLE else View.GONE

        // Tapping close only clears focus on the delegate, and does nothing if none was set.
        getView().findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnClose)?.setOnClickListener {
            delegateET?.clearFocus()
        }
    }

    /**
     * For example updateCharCount(500, 42) shows "42/500".
     */
    fun updateCharCount(total: Int, textCount: Int) {
        getView()?.findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.txtCharCount)?.text = "$textCount/$total"
    }

    fun setOptions(options: BottomToolbarOptions) {
        this.options = options
    }

    fun updatePageNum(pageNum: Int) {
        getView()?.findViewById<DotPageIndicator>(com.fenlavo.brandintegrityandroid.R.id.vpiPageIndicator)?.currPageNum = pageNum
    }

    /**
     * Stores the flag and also updates the live button if the view exists.
     */
    fun setBtnCloseVisible(visible: Boolean) {
        btnCloseVisible = visible
        getView()?.findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnClose)?.visibility = if(visible) View.VISIBLE else View.GONE
    }

    fun setDelegateET(delegateET: EMEditText) {
        this.delegateET = delegateET
    }
}
