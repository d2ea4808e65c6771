/*
 * Holds the item container, time view and read-more button of a comment summary cell. The adapter
 * adds children to the container as needed and stores a date key as the button's tag.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

class SummaryCommentsViewHolder {
	public ViewGroup container;
	public TextView timeView;
	public Button read_more;

	// コンストラクタ
	SummaryCommentsViewHolder(View v){
		container = (ViewGroup)v.findViewById(R.id.timeline_summary_comments_item_container);
		timeView = (TextView)v.findViewById(R.id.timeline_time);
		read_more = (Button)v.findViewById(R.id.timeline_summary_comments_read_more);
	}
}
