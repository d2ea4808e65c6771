/*
 * Caches the time, content name, message, user name and user thumbnail views of a message timeline
 * cell. The adapter builds one per inflated cell, stores it as the cell's tag, and reads it back
 * each time the cell is reused.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

/**
 * タイムラインのメッセージタイプのViewHolder
 */
class MessageViewHolder {
	// 必要なView群
	public TextView timeView;
	public TextView content_name;
	public TextView content_message;
	public TextView user_name;
	public ImageView user_thumb;
	
	// コンストラクタ
	MessageViewHolder(View v){
		timeView = (TextView)v.findViewById(R.id.timeline_time);
		content_name = (TextView)v.findViewById(R.id.timeline_content_name);
		content_message = (TextView)v.findViewById(R.id.timeline_content_message);
		user_name = (TextView)v.findViewById(R.id.timeline_user_name);
		user_thumb = (ImageView)v.findViewById(R.id.timeline_user_thumb);
	}
}
