/*
 * A list screen of notebook comments for one date key, paged from the server through
 * BaseSimpleListActivity. onCreate reads date_key from the intent, sets up the header, disables
 * pull-to-refresh and installs a ContentCommentsAdapter. readMoreUrl builds the next page URL
 * using the adapter's row count as the offset, and execReadMoreItemsSuccessCallback appends a
 * parsed page to the adapter. Tapping a row opens the notebook viewer on its comments tab. The
 * static setSummaryContentCommentData fills one row view from a JSON item for the adapter.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.SummariesParser;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.ui.BaseSimpleListActivity;
import com.bririlia.daniubiji.util.ImageDownloadForList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentCommentsActivity extends BaseSimpleListActivity {

		private static final String TAG = "ContentCommentsActivity";

		/**
		 * Page size, sent as "per" in each request and given to the base class through
		 * setRequestPer.
		 */
		private static final int REQUEST_PER = 20;

		private ContentCommentsAdapter mAdapter;

		private String mDateKey;

		@Override
		public void finish() {
			super.finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		
		@Override
		public void clickedNavigationBarLeftButton() {
			finish();
		}

		@Override
		public void clickedNavigationBarRightButton() {
		}

		@Override
		protected String readMoreUrl() {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("date_key", mDateKey);

			// The offset is the number of rows already loaded, so after two full pages the next
			// request asks from offset 40.
			int offset = mAdapter.getCount();
			params.put("offset", String.valueOf(offset));
			params.put("per", String.valueOf(REQUEST_PER));

			String url = ApiClient.getInstance(getApplicationContext()).buildApiUrlWithParams(
					"summary_content_comments", params);

			return url;
		}

		@Override
		protected int getCount() {
			return mAdapter.getCount();
		}

		@Override
		protected int execReadMoreItemsSuccessCallback(InputStream response) {

			JSONArray items = SummariesParser.parse(response).getSummaries();
			int addCount = items.length();

			if (addCount > 0) {

				JSONObject item;
				int maxCount = addCount;
				// addCount is reused as the loop index and ends equal to maxCount, so any
				// non-empty page appends all its items and then refreshes the list once.
				for (addCount = 0; addCount < maxCount; addCount++) {
					item = items.optJSONObject(addCount);
					mAdapter.add(item);
				}
				if (addCount >= maxCount) {
					mAdapter.notifyDataSetChanged();
				}

			}

			// The return value is the size of this page, 0 for an empty one.
			return items.length();
		}

		@Override
		protected void execItemClickAction(int position) {

			JSONObject nowItem = (JSONObject) mAdapter.getItem(position);
			if (nowItem == null) {
				return;
			}

			// Each item is expected to hold a "content" object whose id names the notebook.
			int contentId = nowItem.optJSONObject("content").optInt("id");

			// ノートのコメントを開く
			Intent intent = new Intent(this, NotebookViewerActivity.class);
			// The viewer receives the notebook id and is told to open its comments tab.
			intent.putExtra("content_id", contentId);
			intent.putExtra("selectTab", "comments");
			startActivity(intent);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Log.d(TAG, "onCreate:");

			Intent intent = getIntent();
			// With no intent, the base error handling runs and the screen closes before any list
			// setup.
			if (intent == null) {
				errorOnCreate();
				finish();
				return;
			}

			mDateKey = intent.getStringExtra("date_key");

			FlatNavigationBar header = this.getHeaderView();
			header.setTitle(getString(R.string.summary_content_comments_title));
			header.setLeftButtonTitle("title:back");
			header.updateLeftButton();

			// Pull-to-refresh is off, so rows arrive only through the read-more paging.
			getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);

			setApiType(API_TYPE_STREAM);
			setRequestPer(REQUEST_PER);

			// The adapter starts empty and grows only through the read-more callback.
			mAdapter = new ContentCommentsAdapter(this);
			getPullToRefreshListView().setAdapter(mAdapter);
			
		}
		
		/**
		 * Static so the adapter can call it for each row, new or reused. Both the row and its
		 * cover view are tagged with the content id as a string.
		 */
		public static void setSummaryContentCommentData(View convertView, JSONObject json, Context context, SimpleDateFormat sdf) {

			JSONObject content = json.optJSONObject("content");
			JSONObject commenter = json.optJSONObject("commenter");
			
			int contentId = content.optInt("id");
			convertView.setTag(String.valueOf(contentId));
			
			ImageView coverView = (ImageView) convertView
					.findViewById(R.id.timeline_summary_comments_item_cover);
			coverView.setTag(String.valueOf(contentId));
			// Rows are reused, so the old cover is cleared before a new one loads.
			coverView.setImageBitmap(null);
			
			String coverType;
			int coverResId;

			coverType = content.optString("covertype", null);

	        // A "file" cover is downloaded from cover_url in the background. Any other type maps
	        // to a bundled drawable, and a resource id of 0 means no match, which leaves the cover
	        // empty.
	        if (coverType != null && "file".equals(coverType)){
	    		String coverURL;
	            coverURL = content.optString("cover_url", null);
	    		if (coverURL != null)
	    		{
	    			ImageDownloadForList imageDownloadForList = new ImageDownloadForList(coverView);
	    			imageDownloadForList.execute(coverURL);
	    		}
	        }else if (coverType != null && !"file".equals(coverType)){
				coverResId = NotebookFormCoverSelectActivity.getResIdFromTypeKey(coverType, convertView.getContext());
				
				if (coverResId != 0)
					coverView.setImageResource(coverResId);
	        }
	        
			ImageView avatorView = (ImageView) convertView
					.findViewById(R.id.timeline_summary_comments_item_user_thumb);
	        avatorView.setTag(String.valueOf(commenter.optInt("id")));
			String avatorURL;
			avatorURL = commenter.optString("thumb_url", null);
			// A missing thumb_url, for which optString returns the null default, shows the default
			// avatar instead.
			if (avatorURL != null)
            {
				ImageDownloadForList imageDownloadForList = new ImageDownloadForList(avatorView);
				imageDownloadForList.execute(avatorURL);
            } else{
	        	avatorView.setImageResource(R.drawable.ic_user_avatar_thumb_s_default);
	        }

    			TextView textView = (TextView) convertView.findViewById(R.id.timeline_summary_comments_item_main_text);
    			int otherCount = json.optInt("other_commenter_count");
    			// A nonzero count of other commenters picks the plural text with the name, the
    			// count and the notebook name, e.g. 2 other commenters. Zero picks the
    			// single-commenter text.
    			if (json.optInt("other_commenter_count") != 0)
    			{
    				textView.setText(context.getString(R.string.timeline_summary_comments_item_main_text_multiple,
							commenter.optString("name", null), Integer.valueOf(otherCount), content.optString("name", null)));
    			}
    			else
    			{
    				textView.setText(context.getString(R.string.timeline_summary_comments_item_main_text_single,
							commenter.optString("name", null), content.optString("name", null)));
    			}
			
			TextView pubTime = (TextView) convertView.findViewById(R.id.timeline_summary_comments_item_user_time);
			// created_at is parsed with the given (UTC) format and shown as a relative time.
			pubTime.setText(context.getString(R.string.timeline_summary_comments_item_user_time,
					AppUtils.getRelativeTime(commenter.optString("created_at", null), sdf)));
			
			TextView name = (TextView) convertView.findViewById(R.id.timeline_summary_comments_item_user_name);
			name.setText(commenter.optString("name", null));

			TextView comment = (TextView) convertView.findViewById(R.id.timeline_summary_comments_item_user_comment);
			// The comment body is read from the commenter object's "comment" field.
			comment.setText(context.getString(R.string.message,
					commenter.optString("comment", null)));
						
		}
	}
