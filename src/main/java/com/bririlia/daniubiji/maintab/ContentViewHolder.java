/*
 * Caches the child views of a content timeline cell so the adapter looks each one up once per
 * inflated cell rather than on every bind. The view passed in must be an inflated content cell
 * layout that holds these ids.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.ui.NotebookInfoCell;

class ContentViewHolder {
	public TextView timeView;
	public TextView message;
	public ImageView cover_view;
	public NotebookInfoCell notebookInfoCell;
	
	// コンストラクタ
	ContentViewHolder(View v){
		timeView = (TextView)v.findViewById(R.id.timeline_time);
		message = (TextView)v.findViewById(R.id.timeline_main_message);
		cover_view = (ImageView)v.findViewById(R.id.timeline_content_cover);
		notebookInfoCell = (NotebookInfoCell)v.findViewById(R.id.notebook_info_cell);
	}
}
