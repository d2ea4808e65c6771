/*
 * Shows a paged list of relationship items for one summary key taken from the launching intent,
 * each row with the user's avatar, an optional content cover, a message and a follow button. The
 * base list activity drives paging: readMoreUrl builds the next page's address,
 * execReadMoreItemsSuccessCallback appends the response's items array to the adapter and returns
 * how many came, and execItemClickAction handles taps. The adapter's list holds the raw JSON
 * objects. Follow changes broadcast by FollowButton are written back into those objects, so the
 * next redraw shows them.
 */
package com.bririlia.daniubiji.maintab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.ActivityResponseParser;
import com.bririlia.daniubiji.model.FollowUser;
import com.bririlia.daniubiji.ui.BaseSimpleListActivity;
import com.bririlia.daniubiji.ui.FollowButton;
import com.bririlia.daniubiji.util.ImageDownloadForList;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to display summary relationships
 *
 */
public class SummaryRelationshipsActivity extends BaseSimpleListActivity {
	private static final String TAG = "SummaryRelationshipsActivity";

	/**
	 * Page size sent as per with each request; the base activity is also given it through
	 * setRequestPer.
	 */
	private static final int REQUEST_PER = 20;
	
	SummaryRelationshipsAdapter mAdapter;
	/**
	 * Sent as summary_key with every page request, so it must be set before the first readMoreUrl
	 * call.
	 */
	private String mSummaryKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate:");

		// Get intent data
		Intent intent = getIntent();
		if (intent == null) {
			errorOnCreate();
			finish();
		} else {
			mSummaryKey = intent.getStringExtra("summary_key");
			if (mSummaryKey == null) {
				errorOnCreate();
				finish();
			}
		
			FlatNavigationBar headerView = getHeaderView();
			headerView.setTitle(getString(R.string.summary_relationships_title));
	        headerView.setLeftButtonTitle("title:back");
	        headerView.updateLeftButton();
			
	        // With pull mode disabled the list cannot be pulled to refresh, so rows are only ever
	        // appended page by page.
	        getPullToRefreshListView().setMode(Mode.DISABLED);
	        setApiType(API_TYPE_STREAM);
	        setRequestPer(REQUEST_PER);
			
			// The adapter wraps this same ArrayList, so updateFollowCell walks and edits the very
			// rows that getView draws.
			mAdapter = new SummaryRelationshipsAdapter(this, new ArrayList<JSONObject>());
			getPullToRefreshListView().setAdapter(mAdapter);
		}
	}

	@Override
	protected int getCount() {
		return mAdapter.getCount();
	}

	@Override
	protected String readMoreUrl() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("per", String.valueOf(REQUEST_PER));
		// The offset is the number of rows already held. After two full pages of 20 it is 40, so
		// the third request starts at item 40.
		params.put("offset", String.valueOf(mAdapter.getCount()));
		params.put("summary_key", mSummaryKey);
		ApiClient client = ApiClient.getInstance(getApplicationContext());
		return client.buildApiUrlWithParams(
				"summary_relationships", params);
	}
	
	@Override
	public void finish() {
		super.finish();

		// Placed after super.finish so that each call to finish, including the bar's back button,
		// slides the screen out to the right.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void clickedNavigationBarLeftButton() {
		finish();
	}

	@Override
	public void clickedNavigationBarRightButton() {
	}
	
	/**
	 * Registered here and removed only in onDestroy, so the receiver listens for the whole life of
	 * the activity.
	 */
	@Override
	protected void execFirstOnStart() {
		// FollowButton 에서 follow 버튼을 누르면 팔로윙 처리를 하게 되는데,
		// 이 이벤트를 이 액티비티에서 받아 처리함
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mChangedFollowStateReceiver,
			new IntentFilter("ARCNotificationChangedFollowState"));
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mChangedFollowStateReceiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver mChangedFollowStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FollowUser followUser = FollowButton.getUserFriendJsonFromIntent(intent);
			if (followUser != null) {
				// 업데이트해야 할 아이템 찾음
				boolean cellUpdated = mAdapter.updateFollowCell(followUser);
				// updateFollowCell always returns false, so each broadcast naming a user redraws
				// the whole list from the edited JSON.
				if (!cellUpdated) {
					// cell 업데이트를 하지 못했다면 전체 갱신한다.
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * An ArrayAdapter to display summary relationship items
	 *
	 */
	static class SummaryRelationshipsAdapter extends ArrayAdapter {
		private ArrayList mDataArray;
		private LayoutInflater mInflater;

		public SummaryRelationshipsAdapter(Context context, ArrayList list) {
			super(context, 0, list);
			mDataArray = list;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			JSONObject item = (JSONObject) getItem(position);

			SummaryRelationshipViewHolder holder;
			View view = convertView;

			if (view == null) {
				view = mInflater.inflate(R.layout.timeline_summary_relationships_cell_item,
						parent, false);
		
				holder = new SummaryRelationshipViewHolder(view);
				view.setTag(holder);
				
			} else {
				holder = (SummaryRelationshipViewHolder)view.getTag();
			}

			// 셀 데이터 설정
			SummaryRelationshipsActivity.setSummaryRelationshipData(item, holder);

			return view;
		}
		
		/**
		 * 팔로윙 업데이트 (데이터만 갱신하고 false 반환, 전체 갱신)
		 */
		public boolean updateFollowCell(FollowUser followUser) {
			// Every row whose user id matches is changed, not just the first, since one user can
			// appear in several rows. The JSON is edited in place and is read again on the next
			// getView.
			for (Object item : mDataArray) {
				JSONObject user = ((JSONObject) item).optJSONObject("user");
				if (user.optInt("id") == followUser.id) {
					// Boolean.TRUE.equals turns a null flag into false.
					updateFollowState(user, Boolean.TRUE.equals(followUser.followingFlg), Boolean.TRUE.equals(followUser.followingFrom));
				}
			}
			// データを更新したので一覧を再描画させる
			return false;
		}
	}
	
	public static class SummaryRelationshipViewHolder {
		public ImageView avatarView;
		public ImageView coverView;
		public TextView messageView;
		public FollowButton followButton;
		
		SummaryRelationshipViewHolder(View root) {
			avatarView = (ImageView) root.findViewById(R.id.timeline_summary_relationships_item_user_thumb);
			coverView = (ImageView) root.findViewById(R.id.timeline_summary_relationships_item_content_cover);
			messageView = (TextView) root.findViewById(R.id.timeline_summary_relationships_item_main_text);
			followButton = (FollowButton) root.findViewById(R.id.timeline_summary_relationships_item_follow_button);
			
		}
	}
	
	public static void setSummaryRelationshipData(JSONObject item, SummaryRelationshipViewHolder holder) {
	
		{ // User thumbnail
			JSONObject userJson = item.optJSONObject("user");
			int userId = userJson.optInt("id");
			String thumbUrl = userJson.optString("thumb_url");
			holder.avatarView.setTag(String.valueOf(userId));
			if (thumbUrl != null) {
				// The user id is stored as text in the avatar's tag before the download starts.
				new ImageDownloadForList(holder.avatarView).execute(thumbUrl);
				
				{
					// A row without a content object hides the cover view. A recycled view that
					// had a cover gets it shown again in the other branch.
					JSONObject contentJson = (item.optJSONObject("content") == null) ? null : item.optJSONObject("content");
					if (contentJson == null) {
						holder.coverView.setVisibility(View.GONE);
						
					} else  {
						String coverUrl = contentJson.optString("cover_url");
						holder.coverView.setTag(String.valueOf(userId));
						// 이전 이미지 제거
						holder.coverView.setImageBitmap(null);
						if (coverUrl != null) {
							new ImageDownloadForList(holder.coverView)
								.execute(coverUrl);
						}
						holder.coverView.setVisibility(View.VISIBLE);
					}
					
				}
			}
			
		}
		
		String message = item.optString("message");
		holder.messageView.setText(message);
		
		{ // Follow button
			// user item 구성 (실제로는 기타 필드도 있지만 생략한다)
			JSONObject userJson = item.optJSONObject("user");
			int userId = userJson.optInt("id");
			String thumbUrl = userJson.optString("thumb_url");
			// The flags come from the row's JSON, which updateFollowState rewrites, so a redraw
			// after a follow broadcast shows the new state. The name and the last argument are
			// left null.
			FollowUser followUser = FollowUser.create(userId, null, thumbUrl,
					Boolean.TRUE.equals(userJson.optBoolean("is_following")), Boolean.TRUE.equals(userJson.optBoolean("following_from")), null);
			holder.followButton.setTag(followUser); // 팔로잉 버튼에 데이터를 넣어줌
			holder.followButton.set(followUser.followingFlg, followUser.followingFrom, false);
		}
		
	}
	
	/**
	 * 업데이트된 팔로윙 상태를 JSON 값에 넣어줌
	 * @param userFriend
	 * @param isFollowing
	 * @param isFollowingMe
	 */
	public static void updateFollowState(JSONObject userFriend, boolean isFollowing, boolean isFollowingMe) {
		try {
			// Each key is written in its own try, so a failure on one key still lets the other be
			// stored.
			userFriend.put("is_following", isFollowing);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			userFriend.put("following_from", isFollowingMe);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*This need to parse data by each api url type.
	So this should return how many items are counted.
	*/
	@Override
	protected int execReadMoreItemsSuccessCallback(InputStream data) {
		JSONArray items;
		try {
			// The whole stream is read into a string and parsed. Broken JSON or a reply without an
			// items array adds nothing and reports zero items.
			items = new JSONObject(ActivityResponseParser.readStreamToString(data)).getJSONArray("items");
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
		// Items are appended one by one after the rows already held, in the order the server sent
		// them.
		for (int i = 0; i < items.length(); i++) {
			mAdapter.add(items.optJSONObject(i));
		}
		return items.length();
	}

	@Override
	protected void execItemClickAction(int position) {
		JSONObject item = (JSONObject) mAdapter.getItem(position);
		// Opens the profile of the row's user, found by the id inside its user object.
		AppUtils.openUserProfile(item.optJSONObject("user").optInt("id"), this, null, null);
	}

}
