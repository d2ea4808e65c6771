/*
 * Shows an activity timeline in a pull-to-refresh list whose pages come from one endpoint.
 * Scrolling to the bottom or tapping the footer's reload button fetches older entries, and pulling
 * down fetches entries newer than the top row. One loading flag keeps the two requests from
 * overlapping. Setup waits for the first layout and is undone in onDestroyView. Follow-state
 * broadcasts update the matching cells and then request a refresh, which runs at once if the tab
 * is visible or else when it is shown again.
 */
package com.bririlia.daniubiji.maintab;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.ActivityEntry;
import com.bririlia.daniubiji.model.ActivityResponse;
import com.bririlia.daniubiji.model.ActivityResponseParser;
import com.bririlia.daniubiji.model.FollowUser;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.ui.FollowButton;
import com.bririlia.daniubiji.ui.ListProgressCell;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class TimelineTabFragment extends Fragment implements
		TimelinesAdapter.OnTimelinesAdapterListener,
		ListProgressCell.OnListProgressCellListener, NavigationBarListener {

	private static final String TAG = "TimelineTabFragment";
	/**
	 * Page size for both requests; an older-entries page shorter than this marks the end of the
	 * timeline.
	 */
	private static final int REQUEST_PER = 20;

	private PullToRefreshListView mListView;
	private TimelinesAdapter mAdapter;
	private ListProgressCell mListProgressCell;

	private AQuery mAq;
	/**
	 * mNowLoading is shared by refresh and paging; mAllLoaded stops paging; mNeedRefresh holds a
	 * refresh until the tab is shown.
	 */
	private boolean mNowLoading, mAllLoaded, mNeedRefresh;
	boolean isStart = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:");
		View root = inflater.inflate(R.layout.fragment_timeline_tab, container,
				false);

		// ナビゲーションバー
		FlatNavigationBar timelineHeader = (FlatNavigationBar) root
				.findViewById(R.id.timeline_tab_header);
		timelineHeader.setTitle(AppUtils.getStringResource(
				"timeline_tab_top_title", getActivity()));
		timelineHeader.setRightButtonTitle(AppUtils.getStringResource(
				"timeline_tab_right_button", getActivity()));
		timelineHeader.updateRightButton();
		timelineHeader.setOnChangedNavigationBarListener(this);

		// リスト
		mListView = (PullToRefreshListView) root
				.findViewById(R.id.timeline_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 先頭のヘッダ行を除く
				if (position != 0) {
					// Subtracting one turns the list position into the adapter index that
					// itemClicked expects.
					itemClicked(position - 1);
				}
			}
		});

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				requestRefreshTimelines();
			}
		});

		mListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// requestTimelines ignores this while a load runs or after the last page.
						requestTimelines();
					}
				});

		mListProgressCell = new ListProgressCell(getActivity());
		mListProgressCell.setOnListProgressCellListener(this);
		// The progress cell is a non-selectable footer below every row and shows the loading,
		// hidden or reload states.
		mListView.getRefreshableView().addFooterView(
				mListProgressCell, null, false);
		mListView.getRefreshableView().setFooterDividersEnabled(false);

		// Setup waits for layout because the adapter is built with the list's measured width,
		// which is 0 before the first pass. Global layout fires repeatedly, so isStart limits
		// setup to once per view.
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (isStart == false) {
							startFragment();
							isStart = true;
						}
					}
				});
		return root;
	}

	private BroadcastReceiver mChangedFollowStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FollowUser followUser = FollowButton.getUserFriendJsonFromIntent(intent);
			// If updateFollowCell reports false, the whole list is redrawn instead.
			if (followUser != null && !mAdapter.updateFollowCell(followUser)) {
				mAdapter.notifyDataSetChanged();
			}
			setNeedRefresh(true);
		}
	};

	@Override
	public void onDestroyView() {
		// The receiver is registered only in startFragment, which a new view runs again with a
		// new adapter and its first page.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.unregisterReceiver(mChangedFollowStateReceiver);
		// Resetting isStart lets the next view's layout listener run startFragment, and resetting
		// mAllLoaded lets the new list page again.
		isStart = false;
		mAllLoaded = false;

		super.onDestroyView();
	}

	/**
	 * Builds the adapter from the list's measured width, loads the first page and registers the
	 * follow receiver; the isStart check repeats the layout listener's guard.
	 */
	final void startFragment() {
		if (isStart == false) {
			mAq = new AQuery(getActivity());
			mAdapter = new TimelinesAdapter(getActivity(), ((PullToRefreshListView) getView()
					.findViewById(R.id.timeline_list)).getMeasuredWidth());
			mListView.setAdapter(mAdapter);
			mAdapter.setOnTimelinesAdapterListener(this);

			clearPushNotifications();

			requestTimelines();

			AppUtils.reservedContext(getActivity());

			// Registered with the application context's local broadcast manager, the same one
			// onDestroyView unregisters from.
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
					.registerReceiver(
							mChangedFollowStateReceiver,
							new IntentFilter("ARCNotificationChangedFollowState"));
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// A refresh requested while the tab was hidden runs when it is shown, but only after
		// setup.
		if (isStart == true && hidden == false && mNeedRefresh) {
			requestRefreshTimelines();
		}
	}

	public void setNeedRefresh(boolean immediate) {
		// The flag is set even for an immediate request, so a refresh skipped because a load is
		// running still happens the next time the tab is shown.
		mNeedRefresh = true;

		if (immediate == true && isHidden() == false) {
			requestRefreshTimelines();
		}
	}

	/*
	 * プッシュ通知
	 */
	private void clearPushNotifications() {
		// Runs one second later; the activity check skips it if the fragment has been detached by
		// then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					NotificationManager nm = (NotificationManager) getActivity()
							.getSystemService(Context.NOTIFICATION_SERVICE);

					// 通知ID 1 をキャンセル
					nm.cancel(1);
				}
			}
		}, 1000);
	}

	final void itemClicked(int position) {
		ActivityEntry activity = (ActivityEntry) mAdapter.getItem(position);

		if (activity != null && activity.contextType != null
				&& activity.contextType.length() > 0) {
			// Content entries open the notebook viewer, on the messages tab for a message action
			// and on pages otherwise; the hint and image checks below are separate ifs, so they
			// run for content entries too.
			if (activity.contextType.equals("content")) {
				// コンテンツ系
				Intent intent = new Intent(getActivity(),
						NotebookViewerActivity.class);
				intent.putExtra("content_id", activity.contextId);

				// TabBar
				if (activity.actionType != null
						&& activity.actionType.equals("message")) {
					intent.putExtra("selectTab", "messages");
					startActivity(intent);
				} else {
					intent.putExtra("selectTab", "pages");
					startActivity(intent);
				}
			}
			if ("hint".equals(activity.actionType)) {
				// Boolean.TRUE.equals treats a null readMore as false.
				if (Boolean.TRUE.equals(activity.readMore) && activity.data != null) {
					String hintType = activity.data.optString("hint_type");
					AppUtils.openWalkThrough(getActivity(), hintType);
				}
			}
			if ("image".equals(activity.actionType)) {
				if (activity.mainImage != null) {
					String imageLink = activity.mainImage
							.optString("link", null);
					if (imageLink != null) {
						AppUtils.openUrl(getActivity(), imageLink);
					}
				}
			}
		}
	}

	@Override
	public void clickedNavigationBarLeftButton() {

	}

	@Override
	public void clickedNavigationBarRightButton() {
		AppUtils.openSignIn(getActivity());
	}

	/*
	 * TimelinesAdapter.OnTimelinesAdapterListener
	 */
	@Override
	public void clickedLink(String url) {
		if (url != null && url.length() > 0) {
			AppUtils.openUrl(getActivity(), url);
		}
	}

	@Override
	public void clickedUser(int userId) {
		AppUtils.openUserProfile(userId, getActivity(), null, null);
	}

	@Override
	public void clickedRecommendedContent(int contentId) {
		// コンテンツを開く
		Intent intent = new Intent(getActivity(), NotebookViewerActivity.class);
		intent.putExtra("content_id", contentId);

		getActivity().startActivity(intent);
	}

	@Override
	public void clickedRelationshipsMoreLink(String summaryKey) {
		Intent intent = new Intent(getActivity(),
				SummaryRelationshipsActivity.class);
		intent.putExtra("summary_key", summaryKey);

		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	@Override
	public void clickedContentComment(int contentId) {
		// コンテンツを開く
		Intent intent = new Intent(getActivity(), NotebookViewerActivity.class);
		intent.putExtra("content_id", contentId);
		intent.putExtra("selectTab", "comments");

		getActivity().startActivity(intent);
	}

	@Override
	public void clickedContentCommentMoreLink(String dateKey) {
		Intent intent = new Intent(getActivity(),
				ContentCommentsActivity.class);

		intent.putExtra("date_key", dateKey);

		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	/*
	 * ListProgressCell.OnListProgressCellListener
	 */
	@Override
	public void tappedReadMoreButton() {
		// Clears both guards so the retry from the reload button passes the check in
		// requestTimelines, even after the last page.
		mAllLoaded = false;
		mNowLoading = false;
		requestTimelines();
	}

	/*
	 * タイムラインのロード
	 */
	final void requestRefreshTimelines() {
		if (mNowLoading == false && mAdapter != null) {
			HashMap<String, String> params = new HashMap<String, String>();

			params.put("per", String.valueOf(REQUEST_PER));
			// The top item is the newest shown. For example, if it has id 512, "&newest_id=512" is
			// sent; an empty list sends 0. The params map only carries this value into the URL.
			int newestId = 0;
			if (mAdapter.getCount() > 0) {
				newestId = (int) mAdapter.getItemId(0);
			}
			params.put("newest_id", String.valueOf(newestId));

			// URLデータ生成
			String url = ApiUrls.timelinesUrl
					+ ApiClient.getInstance(
							getActivity().getApplicationContext())
							.getCommonQueryUrl(getActivity());
			url = url + "&per=" + REQUEST_PER;
			url = url + "&newest_id=" + params.get("newest_id");

			// The pending-refresh flag is cleared only when a request is actually sent.
			mNeedRefresh = false;

			mNowLoading = true;

			// ロード
			mAq.ajax(url, InputStream.class, this, "requestRefreshTimelinesCallback");
		} else {
			// While another load runs, or before setup, the pull gesture is just ended so its
			// spinner does not stay.
			mListView.onRefreshComplete();
		}
	}

	public void requestRefreshTimelinesCallback(String url, InputStream stream,
			AjaxStatus status) {

		// The pull spinner ends first, whatever the outcome.
		mListView.onRefreshComplete();

		mNowLoading = false;
		if (status.getCode() == 200 && stream != null) {
				ActivityResponse activityRes = ActivityResponseParser
						.parse(stream);

				if (activityRes != null) {
					// 最新データを更新
					ActivityEntry latestData = activityRes.getActivity();
					// updateLatestData reports whether the latest entry changed; new entries then
					// go in at index 0, above the shown rows, and the list redraws only if either
					// step changed something.
					boolean updateData = mAdapter.updateLatestData(latestData);

					// データを取得
					List<ActivityEntry> activities = activityRes.getActivities();

					// データを取得して追加
					if (activities != null) {
						if (activities.size() > 0) {
							mAdapter.addData(0, activities);
							updateData = true;

						}
						// アダプタ更新
						if (updateData) {
							mAdapter.notifyDataSetChanged();
							mNowLoading = false;
						}
					}
					// A parsed reply returns here and leaves the footer cell as it was.
					return;
				}
		}

		// Reached for a non-200 status, a null stream or a null parse result.
		mNowLoading = false;
		mListProgressCell.hide();
		mListView.onRefreshComplete();
	}

	/*
	 * タイムラインのロード
	 */
	final void requestTimelines() {
		// Skipped while any load runs, after a short last page, or before the adapter exists.
		if (mNowLoading == false && mAllLoaded == false && mAdapter != null) {
			String url = ApiUrls.timelinesUrl
					+ ApiClient.getInstance(
							getActivity().getApplicationContext())
							.getCommonQueryUrl(getActivity());
			url = url + "&per=" + REQUEST_PER;
			// 一番下のデータより古いものを取得
			if (mAdapter.getCount() > 0) {
				// The bottom row is the oldest shown: with 40 rows, the id at index 39 is sent as
				// oldest_id to get the next 20 below it.
				url = url + "&oldest_id=" + mAdapter.getItemId(mAdapter.getCount() - 1);
			}

			mNowLoading = true;
			// ロード
			mListProgressCell.loading();
			mAq.ajax(url, InputStream.class, this, "requestTimelinesCallback");
		}
	}

	public void requestTimelinesCallback(String url, InputStream stream,
			AjaxStatus status) {
		boolean showErrorMessage = false;

		// Cleared at once so the next bottom or reload event can page again.
		mNowLoading = false;
		if (status.getCode() == 200 && stream != null) {
			try {
				// A parse or adapter exception only hides the footer and leaves mAllLoaded
				// unchanged, so a later scroll to the bottom tries again.
				ActivityResponse activityRes = ActivityResponseParser
						.parse(stream);
				if (activityRes != null) {
					// データを取得
					List<ActivityEntry> data = activityRes.getActivities();

					if (data.size() > 0) {
						// Older entries are appended after the current last row.
						mAdapter.addData(mAdapter.getCount(), data);
						mAdapter.notifyDataSetChanged();
					}

					mNowLoading = false;
					// A short page ends paging: 13 rows is fewer than 20, so mAllLoaded is set; a
					// full page of 20 leaves it clear, and the next request may return 0 rows and
					// set it then.
					if (data.size() < REQUEST_PER) {
						// 全て表示完了
						mAllLoaded = true;
					}

					mListProgressCell.hide();
				} else {
					// A null parse result hides the footer but keeps paging enabled, so scrolling
					// to the bottom again retries.
					mNowLoading = false;
					mAllLoaded = false;
					mListProgressCell.hide();
				}
			} catch (Exception e) {
				// プログレス非表示
				mListProgressCell.hide();

			}
		} else {
			// No reply or a failed one: the reload button, which tappedReadMoreButton answers.
			mListProgressCell.readMore(true);
			// The request's status code picks the error toast; the footer's context supplies the
			// application context.
			AppUtils.showErrorToast(status.getCode(), null, mListProgressCell.getContext().getApplicationContext());
		}
	}

}
