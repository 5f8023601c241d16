/*
 * Base model for a list row that shows a text label. The three- and four-argument setupCell
 * overloads forward to the five-argument one when layoutResId is set, and otherwise return an
 * empty View. The five-argument form inflates or recycles the row and writes title into txtLabel.
 * Subclasses may override setupCell and the empty update hook.
 */
package com.fenlavo.emoba.widgets.adapters.models;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.controls.EMTextView;

public abstract class ListItemModel {

	public String title;
	public Integer layoutResId;

	public ListItemModel(String title) {
		this.title = title;
	}

	public ListItemModel(String title, Integer layoutResId) {
		this.title = title;
		this.layoutResId = layoutResId;
	}

	public ListItemModel(Integer layoutResId) {
		this.layoutResId = layoutResId;
	}

	public View setupCell(Context context, View convertView, ViewGroup parent) {
		if (layoutResId != null) {
			return setupCell(context, convertView, parent, layoutResId, null);
		} else {
			return new View(context);
		}
	}

	/**
	 * Takes a framework android.app.Fragment; the base implementation passes it along but never
	 * uses it.
	 */
	public View setupCell(Context context, View convertView, ViewGroup parent, Fragment currentFragment) {
		if (layoutResId != null) {
			return setupCell(context, convertView, parent, layoutResId, currentFragment);
		} else {
			return new View(context);
		}
	}

	/**
	 * Uses the view-holder pattern: a freshly inflated row gets its ListViewHolder stored as the
	 * tag. A recycled convertView is cast back to that holder, so it must come from a row built by
	 * this method.
	 */
	public View setupCell(Context context, View convertView, ViewGroup parent, Integer layoutResId, Fragment currentFragment) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ListViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);
			viewHolder = new ListViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ListViewHolder) convertView.getTag();
		}

		viewHolder.txtLabel.setText(title);

		return convertView;
	}

	public void update(ListItemModel listItemModel) {
	}

	class ListViewHolder {

		EMTextView txtLabel;

		public ListViewHolder(View v) {
			txtLabel = (EMTextView) v.findViewById(R.id.txtLabel);
		}

	}

}
