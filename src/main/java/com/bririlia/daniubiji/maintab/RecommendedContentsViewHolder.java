/*
 * Holds the container and time view of a recommended contents cell, plus two stacks of detached
 * child views. On each rebuild the adapter pushes the old headers and items onto the stacks and
 * pops them again, so it inflates fewer views.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

import java.util.Stack;

class RecommendedContentsViewHolder {
	public ViewGroup container;
	public TextView timeView;
	// 再利用が必要なHeaderViewを保持
	public Stack itemHeaderViewPool;
	// 同じくItemViewを保持
	public Stack contentViewPool;

	// コンストラクタ
	RecommendedContentsViewHolder(View v){
		timeView = (TextView)v.findViewById(R.id.timeline_time);
		container = (ViewGroup) v.findViewById(R.id.timeline_recommended_contents_item_container);
		itemHeaderViewPool = new Stack();
		contentViewPool = new Stack();
	}
}
