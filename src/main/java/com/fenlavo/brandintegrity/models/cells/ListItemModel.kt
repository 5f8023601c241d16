/*
 * Base row model for list adapters: it holds a title and a layout id, and its setupCell inflates
 * or reuses a row, then writes the title into txtLabel. Subclasses override the five-argument
 * setupCell. The shorter overloads feed it the model's own layout id, so callers need not pass
 * one.
 */
package com.fenlavo.brandintegrity.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brandintegrity.R
import com.fenlavo.emoba.widgets.controls.EMTextView

open class ListItemModel {
    internal var title: String = ""
    /**
     * The title-only constructor keeps -1, not null; either one yields a blank View instead
     * of an inflated row.
     */
    internal var layoutResId: Int? = -1

    constructor(layoutResId: Int?) {
        this.layoutResId = layoutResId
    }

    constructor(layoutResId: Int?, title: String) {
        this.layoutResId = layoutResId
        this.title = title
    }

    constructor(title: String) {
        this.title = title
    }

    /**
     * A null layout id returns a blank View here, before any override runs.
     */
    fun setupCell(context: Context, view: View?, parent: ViewGroup): View = if(layoutResId != null) setupCell(context, view, parent, layoutResId, null) else View(context)
    fun setupCell(context: Context, view: View?, parent: ViewGroup, fragment: Fragment?): View = if(layoutResId != null) setupCell(context, view, parent, layoutResId, fragment) else View(context)

    open fun setupCell(context: Context, v: View?, parent: ViewGroup, layoutResId: Int?, fragment: Fragment?): View {
        var view = v
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val holder:ListViewHolder
        if (layoutResId == -1) return View(context)
        if (view == null) {
            view = inflater.inflate(layoutResId!!, parent, false)
            holder = ListViewHolder(view)
            view.tag = holder
        } else {
            // A passed-in view is assumed to carry the ListViewHolder tag set by an earlier call.
            holder = view.tag as ListViewHolder
        }
        holder.txtLabel.text = title
        return view!!
    }

    /**
     * Caches the txtLabel lookup so reused rows skip findViewById.
     */
    inner class ListViewHolder(v:View) {
        var txtLabel: EMTextView = v.findViewById(R.id.txtLabel) as EMTextView
    }
}
