/*
 * Shows the public notebook rankings for one sort key and keeps their like and comment counts
 * current. Each onStart builds a query from the constructor arguments, or from the user's stored
 * search settings when a country is stored, and fetches the rankings through AQuery. The callback
 * parses the reply into a RankingsResult, and setRankingViews fills one container with user strips
 * and then content strips. A like tap updates the item at once and sends the like request; its
 * reply either broadcasts the change, which every receiver including this fragment's applies to
 * strips by content id, or rolls the strips back. mContentRankingViews is the shared list that the
 * receivers and callbacks walk, and the receivers are registered on the first onStart and removed
 * in onDestroy.
 */
package com.bririlia.daniubiji.maintab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.model.RankingsResult;
import com.bririlia.daniubiji.model.RankingsParser;
import com.bririlia.daniubiji.model.ContentGroup;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.model.ResourceGroup;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.maintab.PublicContentsGridAdapter.OnPublicContentsGridAdapterListener;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.ui.ContentRankingView;
import com.bririlia.daniubiji.ui.ContentRankingView.OnContentRankingViewListener;
import com.bririlia.daniubiji.ui.FullProgressView;
import com.bririlia.daniubiji.ui.FullProgressView.OnFullProgressViewListener;
import com.bririlia.daniubiji.ui.UserRankingView;
import com.bririlia.daniubiji.ui.UserRankingView.OnUserRankingViewListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicUnitTopFragment extends Fragment implements OnClickListener,
		OnPublicContentsGridAdapterListener, OnContentRankingViewListener,
		OnFullProgressViewListener, OnUserRankingViewListener {
	private static final String TAG = "PublicUnitTopFragment";

	private static final String ARG_COUNTRY_KEY = "arg_country_key";
	private static final String ARG_LANGUAGES_KEY = "arg_languages_key";
	private static final String ARG_GRADE_NUMBER = "arg_grade_number";

	private FullProgressView mProgressView;

	/**
	 * The last parsed rankings reply; it is kept only after a 200 response with a body.
	 */
	private RankingsResult mRankingJson;
	/**
	 * The item from the most recent like tap, read by requestPostLikeCallback, so only one like
	 * can be rolled back correctly at a time.
	 */
	private NotebookDetail mClickedContent;
	/**
	 * The like count before the most recent tap, used to restore the strips when the request
	 * fails.
	 */
	private int mClickedLikeCount;
	/**
	 * Holds the ContentRankingView strips currently shown, so broadcasts can reach each one
	 * without walking the view tree.
	 */
	ArrayList mContentRankingViews;

	private AQuery mAq;

	/**
	 * Guards receiver registration; nothing here sets it back to false, so later starts skip
	 * registering and each receiver is added once.
	 */
	private boolean isStart;

	private String mSortKey;
	private String mCountryKey;
	private String mLanguagesKey;
	private int mGradeNumber;

	public static PublicUnitTopFragment newInstance(String sort_key,
			String country_key, String languages_key, int grade_number) {
		PublicUnitTopFragment fragment = new PublicUnitTopFragment();
		Bundle args = new Bundle();
		// This key is read back by the same literal in onCreate, so the two strings must stay
		// equal.
		args.putString("arg_sort_key", sort_key);
		args.putString(ARG_COUNTRY_KEY, country_key);
		args.putString(ARG_LANGUAGES_KEY, languages_key);
		args.putInt(ARG_GRADE_NUMBER, grade_number);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The fragment framework recreates fragments through this no-argument constructor, and the
	 * values come back through the arguments Bundle.
	 */
	public PublicUnitTopFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null, which holds only when the fragment was built through
		// newInstance.
		mCountryKey = getArguments().getString(ARG_COUNTRY_KEY);
		mLanguagesKey = getArguments().getString(ARG_LANGUAGES_KEY);
		mGradeNumber = getArguments().getInt(ARG_GRADE_NUMBER);
		mSortKey = getArguments().getString("arg_sort_key");
		// Created here rather than in onCreateView so the list already exists when a broadcast
		// arrives before the first load.
		mContentRankingViews = new ArrayList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:");
		View v = inflater.inflate(R.layout.fragment_public_unit_top, container,
				false);

		mProgressView = (FullProgressView) v
				.findViewById(R.id.full_progress_view);
		mProgressView.setOnFullProgressViewListener(this);

		v.findViewById(R.id.content_public_publish_button).setOnClickListener(
				this);

		return v;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.unregisterReceiver(mChangedLikeReceiver);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.unregisterReceiver(mCreatedCommentReceiver);

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// The strips in the list belong to the view being destroyed, so clearing it stops later
		// broadcasts from touching detached views.
		mContentRankingViews.clear();

		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new AQuery is bound to the current activity on each start, and the like request also
		// uses it.
		mAq = new AQuery(getActivity());

		if (!isStart) {
			LocalBroadcastManager
					.getInstance(getActivity().getApplicationContext())
					.registerReceiver(
							mChangedLikeReceiver,
							new IntentFilter(
									"ARCNotificationChangedLike"));
			LocalBroadcastManager
					.getInstance(getActivity().getApplicationContext())
					.registerReceiver(
							mCreatedCommentReceiver,
							new IntentFilter(
									"ARCNotificationCreatedComment"));
			isStart = true;
		}

		// Runs on every start, so coming back to the screen reloads the rankings.
		requestTopPublicContents();

	}

	private void requestTopPublicContents() {
		ApiClient client = ApiClient.getInstance(getActivity());

		// Stored user search settings, when a country is stored (the grade is stored with it),
		// replace the country, language and grade taken from the arguments in onCreate. Only the
		// sort key still comes from newInstance.
		String countryKey = AppKeyValue.getUser(getActivity(), client.userId,
				"search_content_country_key", "");
		if (countryKey != null && countryKey.length() > 0) {
			mCountryKey = countryKey;
			mLanguagesKey = AppKeyValue.getUser(getActivity(), client.userId,
					"search_content_languages_key", "");
			mGradeNumber = Integer.valueOf(AppKeyValue.getUser(getActivity(),
					client.userId, "search_content_grade_number", ""));
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("country_key", mCountryKey);
		params.put("sort_key", mSortKey);

		if (mLanguagesKey != null) {
			params.put("languages_key", mLanguagesKey);
		}

		// An int field, so grade_number is always sent, as "0" when neither the arguments nor the
		// stored settings gave one.
		params.put("grade_number", String.valueOf(mGradeNumber));

		// The loading state remains until requestTopPublicContentsCallback sets reload or none.
		mProgressView.setState(FullProgressView.STATE_LOADING);
		String url = ApiUrls.publicContentRankingsUrl
				+ ApiClient.getInstance(getActivity()).buildQueryUrl(
						getActivity(), params);

		// AQuery calls the named method on this object by reflection, so
		// requestTopPublicContentsCallback must stay public with the parameters (String,
		// InputStream, AjaxStatus).
		mAq.ajax(url, InputStream.class, this,
				"requestTopPublicContentsCallback");
	}

	private void setRankingViews(RankingsResult result) {
		// A null result leaves the existing strips as they are.
		if (result == null) {
			return;
		}

		// getView() is non-null here because the only caller returns early when the view is gone.
		ViewGroup group = (ViewGroup) getView().findViewById(
				R.id.content_public_top_rankings_wp);

		// 既にビューが存在している場合はView自体の破棄をする.
		if (group.getChildCount() > 0) {
			group.removeAllViews();
		}

		group.invalidate();

		// User strips are added first, in the order the parser returned them, so they sit above
		// the content strips in the container.
		Iterator userIterator = result.getUserRankings().iterator();
		UserRankingView userRV;
		while (userIterator.hasNext()) {
			ContentGroup user = (ContentGroup) userIterator.next();
			userRV = new UserRankingView(getActivity());
			userRV.setData(user, getActivity());
			group.addView(userRV, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			userRV.setOnUserRankingViewListener(this);
		}

		ContentRankingView contentRV;
		if (!userIterator.hasNext()) {
			// The list is reset so it holds only the content strips added now, matching what the
			// container shows after removeAllViews.
			mContentRankingViews.clear();
			for (Object content : result.getContentRankings()) {
				contentRV = new ContentRankingView(getActivity());
				// This fragment is passed as the strip's adapter listener, so like taps inside the
				// strip come back to clickLikeButton.
				contentRV.setData((ResourceGroup) content, getActivity(), this);
				group.addView(contentRV, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				mContentRankingViews.add(contentRV);
				contentRV.setOnContentRankingViewListener(this);
			}
		}
	}

	public void requestTopPublicContentsCallback(String url,
			InputStream inputStream, AjaxStatus status) {
		// The reply can arrive after the view was destroyed, and then there is no container to
		// fill.
		if (getView() == null) {
			return;
		}

		// A failed request, or a reply without rankings (an error reply), offers the reload button.
		mProgressView.setState(FullProgressView.STATE_RELOAD);
		if (status.getCode() == HttpURLConnection.HTTP_OK
				&& inputStream != null) {
				mRankingJson = RankingsParser.parse(inputStream);

				if (mRankingJson.getUserRankings() != null) {
					setRankingViews(mRankingJson);

					mProgressView
							.setState(FullProgressView.STATE_NONE);
				}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the publish button is registered with this listener, in onCreateView.
		case R.id.content_public_publish_button:
			startPublish();
			break;
		}
	}

	private void startPublish() {
		// The popup is anchored to the activity's content root and shown centred once the
		// publishable contents have been requested.
		ContentSelectPopupWindow window = new ContentSelectPopupWindow(
				getActivity().getWindow().getDecorView()
						.findViewById(android.R.id.content), getActivity());
		window.requestContentsForPublish();
		window.showAtLocation(Gravity.CENTER, 0, 0);
	}

	@Override
	public void tappedReloadButton() {
		requestTopPublicContents();
	}

	@Override
	public void tappedNotebook(int contentId) {
		// Opens the viewer for the tapped notebook on its pages tab.
		Intent detailIntent = new Intent(getActivity(),
				NotebookViewerActivity.class);
		detailIntent.putExtra("content_id",
				contentId);
		detailIntent.putExtra("selectTab",
				"pages");
		startActivity(detailIntent);
	}

	@Override
	public void clickReloadButton() {
		requestTopPublicContents();
	}

	@Override
	public void tappedUser(int userID) {
		AppUtils.openUserProfile(userID, getActivity(), null, null);
	}

	@Override
	public void clickLikeButton(NotebookDetail content, int position, Button button,
			TextView likeTv) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Stored in a field because requestPostLikeCallback needs the item and its count after the
		// reply.
		mClickedContent = content;

		// いいね状態を更新
		Boolean newLikeFlag;
		int newCount = 0;

		// likeの状態に応じて更新
		newLikeFlag = !Boolean.TRUE.equals((mClickedContent.like));
		// A null like is treated as not liked, so the first tap always sets it to true.
		mClickedContent.like = newLikeFlag;

		// countの更新
		int nowLikeCount = mClickedContent.countData.optInt("like");
		// Example: liked false with count 3 gives flag true and count 4, and 3 is saved for
		// rollback; unliking at count 0 leaves newCount at its initial 0.
		mClickedLikeCount = nowLikeCount;
		if (newLikeFlag) {
			// いいね追加時
			newCount = nowLikeCount + 1;
		} else {
			// いいね削除時

			if (nowLikeCount > 0) {
				// -1以下にしない
				newCount = nowLikeCount - 1;
			}
		}
		try {
			// The new count is written into the item's own countData, so the strip and the item
			// agree before the server answers.
			mClickedContent.countData.put("like", newCount);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		likeTv.setText(String.valueOf(newCount));

		AppUtils.setButtonSelected(button, newLikeFlag);

		ApiClient client = ApiClient.getInstance(getActivity()
				.getApplicationContext());

		// Sent as the text "true" or "false" together with the content id.
		params.put("like_value", String.valueOf(newLikeFlag));
		params.put("contentId",
				String.valueOf(mClickedContent.id));

		String url = ApiUrls.likeNotebookUrl
				+ ApiClient.getInstance(getActivity()).buildQueryUrl(
						getActivity(), params);

		// The reply goes by reflection to requestPostLikeCallback, which must stay public with the
		// parameters (String, JSONObject, AjaxStatus).
		mAq.ajax(url, JSONObject.class, this, "requestPostLikeCallback");
	}

	public void requestPostLikeCallback(String url, JSONObject json,
			AjaxStatus status) {
		// The reply can arrive after the fragment left its activity (the screen was rebuilt); the
		// rebuilt screen loads the counts again, so it is dropped here.
		if (getActivity() == null) {
			return;
		}
		// The reply counts as handled only when it carries a like field or error_code 1; any other
		// reply falls through to the rollback below.
		if (status.getCode() == HttpURLConnection.HTTP_OK
				&& json != null
				&& (json.has("like") || json.optInt("error_code") == 1)){

			// A 200 response can still carry error_code 1. In that case the server message is
			// shown, no broadcast is sent and the strips are put back as below.
			if (json.optInt("error_code") == 1 && json.optString("message") != null) {
				// エラートースト表示
				Toast.makeText(getActivity(), json.optString("message"), Toast.LENGTH_LONG).show();
			} else {
				
				// This fragment's own mChangedLikeReceiver also gets this broadcast, so its strips
				// take the server's fLikeCount instead of the local guess.
				Intent intent = new Intent(
						"ARCNotificationChangedLike");
				
				intent.putExtra("content_id", json.optInt("contentId"));
				intent.putExtra("new_like_count", json.optInt("fLikeCount"));
				intent.putExtra("like", json.optBoolean("like"));
				// mClickedContent holds only the most recently tapped item. If several likes
				// are in flight, every response sends that same item as content_info.
				intent.putExtra("content_info", mClickedContent.toString());
			
				LocalBroadcastManager.getInstance(
						getActivity().getApplicationContext()).sendBroadcast(
						intent);
				return;
			}
		}
		// A refused or failed like: the server kept the notebook as it was, so the strips get back
		// its state and count from before the tap.
		Iterator itr = mContentRankingViews.iterator();
		while (itr.hasNext()) {
			((ContentRankingView) itr.next()).changedLikeCount(mClickedContent.id, !mClickedContent.like, mClickedLikeCount);
		}
	}

	private BroadcastReceiver mChangedLikeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing content_id gives -1, which the check below ignores.
			int contentId = intent.getIntExtra("content_id", -1);

			// いいねがされたか否か
			boolean like = intent.getBooleanExtra("like", false);
			// The count is passed as an absolute value, and each strip applies it only when it
			// shows that id.
			int newLikeCount = intent.getIntExtra("new_like_count", 0);

			// 自分が持っているcontentと同じidの時に、いいね数を更新
			if (contentId >= 0) {
				// The strips in the list are the ones shown now; after onDestroyView the list is
				// empty, so nothing is updated.
				Iterator itr = mContentRankingViews.iterator();
				while (itr.hasNext()) {					
					((ContentRankingView) itr.next()).changedLikeCount(contentId, like, newLikeCount);
				}
			}
		}
	};

	private BroadcastReceiver mCreatedCommentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int contentId = intent.getIntExtra("content_id", -1);
			// Unlike likes, this is an increment added to the existing comment count.
			int newAddCount = intent.getIntExtra("new_comments_count", 0);

			// 自分が持っているcontentと同じidの時に、コメント数を更新
			if (contentId >= 0 && newAddCount > 0) {
				Iterator itr = mContentRankingViews.iterator();
				while (itr.hasNext()) {					
					((ContentRankingView) itr.next()).addCommentsCount(contentId, newAddCount);
				}
			}
		}
	};
}
