/*
 * Shows a fixed title row in an SListItemModel list. The constructor pins the layout to
 * item_form_title and stores the text. setupCell, called directly or through the base class
 * wrappers that pass that layout, inflates the row and writes the title into txtTitle.
 */
package com.fenlavo.emoba.widgets.adapters.cells.support;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.adapters.models.SListItemModel;
import com.fenlavo.emoba.widgets.controls.EMTextView;

public class TitleSFCM extends SListItemModel {

	private String title;

	public TitleSFCM(String title) {
		super(R.layout.item_form_title);
		this.title = title;
	}

	@Override
	public View setupCell(Context context, View convertView, ViewGroup parent, Integer layoutResId, Fragment currentFragment) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates a new row on every call; convertView is not reused here.
		View view = inflater.inflate(layoutResId, parent, false);
		ViewHolder viewHolder = new ViewHolder(view);
		view.setTag(viewHolder);

		view.setOnClickListener(null);

		viewHolder.txtTitle.setText(title);

		return view;
	}

	@Override
	public String getHash() {
		// Returns null instead of a key for this row.
		return null;
	}

	class ViewHolder {

		EMTextView txtTitle;

		ViewHolder(View v) {
			txtTitle = (EMTextView) v.findViewById(R.id.txtTitle);
		}

	}

}
