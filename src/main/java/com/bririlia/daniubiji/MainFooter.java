/*
 * A four-button tab bar (timeline, public, content, user) with a numeric badge on each button.
 * Button clicks are turned into tab key strings and passed to one OnStringEventListener. selectTab
 * and the badge methods work the other way: they build a view id name from the tab key, such as
 * "main_footer_" + "content" + "_badge", and resolve it through AppUtils.getIdentifierId. Badge
 * counts live only in the badge text, so getBadgeCount reads them back by parsing that text.
 */
package com.bririlia.daniubiji;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

public class MainFooter extends LinearLayout implements View.OnClickListener {

	private OnStringEventListener listener;
	private AQuery query;

	/**
	 * Timeline starts selected, matching MainActivity opening that tab first. Every badge starts
	 * as "0" and invisible.
	 */
	public MainFooter(Context context, AttributeSet attrs) {

		super(context, attrs);

		// Set XML layout file.
		LayoutInflater.from(context).inflate(R.layout.main_footer, this);

		// debug
		Log.d("MainFooter", "MainFooter:in");

		// Add event listener.
		this.query = new AQuery(this);

		View timelineView = this.query.id(R.id.main_footer_timeline_button).getView();
		timelineView.setOnClickListener(this);
		timelineView.setSelected(true);

		this.query.id(R.id.main_footer_public_button).getView().setOnClickListener(this);
		this.query.id(R.id.main_footer_content_button).getView().setOnClickListener(this);
		this.query.id(R.id.main_footer_user_button).getView().setOnClickListener(this);

		// Initialize Badge.
		TextView badge;
		badge = this.query.id(R.id.main_footer_timeline_badge).getTextView();
		badge.setText("0");
		badge.setVisibility(View.INVISIBLE);

		badge = this.query.id(R.id.main_footer_public_badge).getTextView();
		badge.setText("0");
		badge.setVisibility(View.INVISIBLE);

		badge = this.query.id(R.id.main_footer_content_badge).getTextView();
		badge.setText("0");
		badge.setVisibility(View.INVISIBLE);

		badge = this.query.id(R.id.main_footer_user_badge).getTextView();
		badge.setText("0");
		badge.setVisibility(View.INVISIBLE);

		Log.d("MainFooter", "MainFooter:out");
		
	}

	/**
	 * A click is ignored while no listener is set.
	 */
	private void dispatchTabSelected(String tabstring) {
		if (this.listener != null) {
			this.listener.onValueChanged(tabstring);
		}
	}

	@Override
	public void onClick(View view) {

		int viewId = view.getId();

		  // This mapping is the only source of tab keys from the footer. The keys must match the
		  // fragment tags MainActivity switches on.
		  switch (viewId) {

		case R.id.main_footer_timeline_button:
			dispatchTabSelected("timeline");
			break;
		case R.id.main_footer_public_button:
			dispatchTabSelected("public");
			break;

		case R.id.main_footer_content_button:
			dispatchTabSelected("content");
			break;
		case R.id.main_footer_user_button:
			dispatchTabSelected("user");
			break;
		}
	}

	/**
	 * Select Tab by Tab key.
	 * 
	 * @param tabkey
	 *            Tab key
	 */
	public void selectTab(String tabkey) {
		// The view id is built from the key, for example "user" gives main_footer_user_button. If
		// no view is found for it, the selection stays unchanged.
		String id = "main_footer_" + tabkey + "_button";
		int viewId = AppUtils.getIdentifierId(id, this.query.getContext());

		View selectedView = this.query.id(viewId).getView();
		if (selectedView != null) {
			// Clearing all four buttons before selecting one keeps exactly one button selected.
			this.query.id(R.id.main_footer_timeline_button).getView().setSelected(false);
			this.query.id(R.id.main_footer_public_button).getView().setSelected(false);
			this.query.id(R.id.main_footer_content_button).getView().setSelected(false);
			this.query.id(R.id.main_footer_user_button).getView().setSelected(false);

			selectedView.setSelected(true);
		}

	}

	/**
	 * Set callback Listener
	 * 
	 * @param listener
	 *            listener
	 */
	public void setOnChangedMainFooterListener(OnStringEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Change badge count indicator.
	 * 
	 * @param tabKey
	 *            Tab key
	 * @param count
	 *            Count value
	 */
	public void setBadgeCount(String tabKey, int count) {

		// The name is built the same way as in selectTab, for example "timeline" gives
		// main_footer_timeline_badge.
		String id = "main_footer_" + tabKey + "_badge";
		int viewId = AppUtils.getIdentifierId(id, this.query.getContext());
		TextView txtView = this.query.id(viewId).getTextView();
		if(txtView != null)
		{
			// The text is always written, even when the count is zero or negative. For example, 0
			// stores "0" and hides the badge, while 5 shows "5".
			txtView.setText(String.valueOf(count));
			if (count <= 0) {
				txtView.setVisibility(View.INVISIBLE);
			}
			else {
				txtView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Return badge count indicator.
	 * 
	 * @param tabKey
	 *            Tab key
	 * @return Count value.
	 */
	public int getBadgeCount(String tabKey) {
		// Resolves the badge the same way setBadgeCount does. Hidden badges still hold their
		// number, so the count can be read back.
		String id = "main_footer_" + tabKey + "_badge";
		int viewId = AppUtils.getIdentifierId(id, this.query.getContext());

		int count = 0;

		TextView txtView = this.query.id(viewId).getTextView();
		try {
			// Text that is not an integer leaves count at 0.
			count = Integer.valueOf(txtView.getText().toString());
		}
		catch (NumberFormatException e) {
			// not to do
		}
		return count;

	}
}
