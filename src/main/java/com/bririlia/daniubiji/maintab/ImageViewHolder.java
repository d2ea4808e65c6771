/*
 * Holds the main image and time views of an image timeline cell, looked up once from the inflated
 * cell layout.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

class ImageViewHolder {
	public ImageView main_image;
	public TextView timeView;
	
	public String link;
	
	// コンストラクタ
	ImageViewHolder(View v){
		main_image = (ImageView)v.findViewById(R.id.timeline_main_image);
		timeView = (TextView)v.findViewById(R.id.timeline_time);
	}
}
