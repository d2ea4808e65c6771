/*
 * Adds the timeline cell's time view and read-more button to the views the superclass binds.
 * SummaryRelationshipsActivity's static binder fills the shared relationship fields.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

class SummaryRelationshipsViewHolder extends SummaryRelationshipsActivity.SummaryRelationshipViewHolder{
	public TextView timeView;
	public Button moreLink;

	SummaryRelationshipsViewHolder(View v){
		// SummaryRelationshipActivityのViewHolder
		super(v);
		timeView = (TextView)v.findViewById(R.id.timeline_time);
		moreLink = (Button)v.findViewById(R.id.timeline_summary_relationships_read_more);
	}
}
