/*
 * Holds the four child views of one popup row. They are found once when the adapter inflates the
 * row and kept as the row's tag, so later binds reuse them without searching again.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

class ContentSelectPopupViewHolder {
	final ContentSelectPopupAdapter mAdapter;
	public ImageView content_select_cell_thumb;
	public TextView content_select_cell_subtext;
	public FrameLayout content_select_cell_progress_bar;
	public TextView content_select_cell_text;

	/**
	 * A view id missing from the row layout leaves its field null.
	 */
	ContentSelectPopupViewHolder(ContentSelectPopupAdapter adapter, View v) {
		mAdapter = adapter;
		content_select_cell_thumb = (ImageView) v
				.findViewById(R.id.content_select_cell_thumb);
		content_select_cell_subtext = (TextView) v
				.findViewById(R.id.content_select_cell_subtext);
		content_select_cell_progress_bar = (FrameLayout) v
				.findViewById(R.id.content_select_cell_progress_bar);
		content_select_cell_text = (TextView) v
				.findViewById(R.id.content_select_cell_text);
	}

}
