/*
 * Lists the follows, followers or likers of one user, chosen by the type and user_id intent
 * extras, and ends at once when either is invalid. The base list activity drives paging:
 * refreshUrl and readMoreUrl build a request for REQUEST_PER users at an offset, and the success
 * callbacks parse the stream and append the users to the adapter. A local broadcast receiver is
 * registered in execFirstOnStart and unregistered in onDestroy, and it updates follow buttons when
 * follow state changes elsewhere.
 */
package com.bririlia.daniubiji.maintab;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.FollowUser;
import com.bririlia.daniubiji.model.UserListParser;
import com.bririlia.daniubiji.ui.BaseSimpleListActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendsActivity extends BaseSimpleListActivity {
	private final static String TAG = "FriendsActivity";
	/**
	 * This page size is sent as the per parameter and also given to the base class through
	 * setRequestPer, so the two stay in step.
	 */
	private static final int REQUEST_PER = 20;

	/**
	 * Package-visible so that FollowStateReceiver can update rows directly.
	 */
	FriendsAdapter mAdapter;
	private int mUserId;

	/**
	 * Created with the activity, but it only receives broadcasts after execFirstOnStart registers
	 * it for the follow-state action.
	 */
	private BroadcastReceiver mChangedFollowStateReceiver = new FollowStateReceiver(this);
	
	@Override
	protected void clear() {
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void clickedNavigationBarLeftButton() {
		finish();
	}

	@Override
	public void clickedNavigationBarRightButton() {
		// do nothing
	}

	@Override
	protected void execFirstOnStart() {
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mChangedFollowStateReceiver, new IntentFilter("ARCNotificationChangedFollowState"));
	}
	
	@Override
	protected void execItemClickAction(int position) {
		FollowUser data = (FollowUser)mAdapter.getItem(position);
		if (data != null) {
			AppUtils.openUserProfile(data.id, this, null, null); 
		}
	}

	@Override
	protected int execReadMoreItemsSuccessCallback(InputStream inputStream) {
		List userItems = UserListParser.parseUserList(inputStream).getUsers();
		int cnt = userItems.size();
		if (cnt > 0) {
			mAdapter.addAll(userItems);
			mAdapter.notifyDataSetChanged();
		}

		return cnt;
	}

	@Override
	protected int execRefreshItemsSuccessCallback(InputStream inputStream) {
		List userItems = UserListParser.parseUserList(inputStream).getUsers();
		int cnt = userItems.size();
		if (cnt > 0) {
			mAdapter.addAll(userItems);
			mAdapter.notifyDataSetChanged();
		}

		return cnt;
	}
	
	@Override
	protected int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate:");

		Intent intent = getIntent();
		// Without an intent there is no type or user id, so the activity closes at once.
		if (intent == null) {
			errorOnCreate();
			finish();
			return;
		}

		int type = intent.getIntExtra("type", -1);
		mUserId = intent.getIntExtra("user_id", -1);

		// type must be 1, 2 or 3 and user_id must be 0 or more; missing extras default to -1 and
		// fail this check.
		if (type < 0 || !(type == FriendsAdapter.TYPE_FOLLOWS || type == FriendsAdapter.TYPE_FOLLOWERS || type == FriendsAdapter.TYPE_LIKERS) || mUserId < 0) {
			errorOnCreate();
			finish();
			return;
		}

		// The adapter stores the type, and getAPIURL reads it back to choose the endpoint.
		mAdapter = new FriendsAdapter(this, new ArrayList(), type);

		FlatNavigationBar headerView = getHeaderView();
		if (type == FriendsAdapter.TYPE_FOLLOWS) {
			headerView.setTitle(getString(R.string.friends_type_follows_title));
		} else if (type == FriendsAdapter.TYPE_FOLLOWERS) {
			headerView.setTitle(getString(R.string.friends_type_followers_title));
		} else {
			// Only TYPE_LIKERS can reach this branch after the check in onCreate.
			headerView.setTitle(getString(R.string.friends_type_likers_title));
		}

		headerView.setLeftButtonTitle("title:close");
		headerView.updateLeftButton();

		setApiType(API_TYPE_STREAM);
		setRequestPer(REQUEST_PER);

		getPullToRefreshListView().setAdapter(mAdapter);

	}

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy stops the receiver from touching the adapter after
		// the activity is gone.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mChangedFollowStateReceiver);
		super.onDestroy();
	}

	@Override
	protected String readMoreUrl() {
		HashMap params = new HashMap();
		params.put("per", String.valueOf(REQUEST_PER));
		// The offset is the number of rows already loaded; with 40 rows, the next request asks for
		// 20 users from offset 40.
		params.put("offset", String.valueOf(mAdapter.getCount()));

		return getAPIURL(params);
	}

	@Override
	protected String refreshUrl() {

		HashMap params = new HashMap();
		params.put("per", String.valueOf(REQUEST_PER));
		// A refresh always asks for the first page.
		params.put("offset", "0");

		return getAPIURL(params);
	}

	/**
	 * The following and follower URLs carry the paging params and the user id in their query; the
	 * likers URL has the user id in its path.
	 */
	private String getAPIURL(HashMap params) {
		ApiClient instance = ApiClient.getInstance(this.getApplicationContext());
		int type = mAdapter.getType();

		String url = null;
		// Every type adds the user id to params under the key mUserId, next to per and offset.
		params.put("mUserId", String.valueOf(mUserId));
		if (type == FriendsAdapter.TYPE_FOLLOWS) {
			url = ApiUrls.followingUrl + instance.buildQueryUrl(this.getBaseContext(), params);
		} else if (type == FriendsAdapter.TYPE_FOLLOWERS) {
			url = ApiUrls.followerUrl + instance.buildQueryUrl(this.getBaseContext(), params);
		} else {
			url = instance.buildApiUrlWithParams("users/" + String.valueOf(mUserId) + "/likers", params);
		}

		return url;
	}
}
