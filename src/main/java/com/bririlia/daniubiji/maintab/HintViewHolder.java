/*
 * Holds the child views of a hint timeline cell, found once when the cell is inflated. The adapter
 * later fills the time, text and image, and shows or hides read_more for each entry.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

class HintViewHolder {
	public TextView timeView;
	public TextView message;
	public ImageView timeline_main_image;
	public LinearLayout read_more;
	// コンストラクタ
	HintViewHolder(View v){
		timeView = (TextView)v.findViewById(R.id.timeline_time);
		message = (TextView)v.findViewById(R.id.timeline_main_message);
		timeline_main_image = (ImageView) v.findViewById(R.id.timeline_main_image);
		read_more = (LinearLayout)v.findViewById(R.id.timeline_hint_read_more);
	}
}
