/*
 * Shows a private contents screen with two inner tabs, a personal list and a liked list, and swaps
 * which of the two child views is visible when a tab is clicked. A badge count is kept in the
 * personal tab's title and passed to the personal view. Local broadcasts are registered at the
 * first onStart of each view and removed in onDestroyView. They carry content edits, deletions,
 * unread-count changes, likes and new comments into the child views. Unread changes lower the
 * badge and are passed on to the listener set by setOnContentTabFragmentListener, which also
 * receives badge-update requests forwarded from the personal view.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.Comment;
import com.bririlia.daniubiji.model.ContentResult;
import com.bririlia.daniubiji.model.ContentResultParser;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.model.NotebookDetailParser;
import com.bririlia.daniubiji.model.PageMessage;
import com.bririlia.daniubiji.ui.InnerTabBar;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import org.json.JSONArray;

public class PrivateContentsFragment extends Fragment implements
		PrivateContentPersonalView.OnPrivateContentPersonalViewListener, InnerTabBar.OnChangedInnerTabBarListener {
	private static final String TAG = "PrivateContentsFragment";

	/**
	 * Tab 0 is the personal tab; execBackPressed treats index 1 as the like tab, and
	 * clickedInnerTabBarButton treats any position other than 0 as the like tab.
	 */
	private static final int TAB_INDEX_PERSONAL = 0;

	/**
	 * Set through setOnContentTabFragmentListener; while it is null the two forwarding methods do
	 * nothing.
	 */
	private OnContentTabFragmentListener mCustomListener;

	private InnerTabBar mTabBar;
	PrivateContentPersonalView mPersonalView;
	PrivateContentLikeView mLikeView;

	private int mPersonalBadgeCount; //こちらのタブに表示されるバッジ用カウント
	int mCurrentTabIndex; //現在選択されているタブのインデックス
	private boolean isStart; //Startを一回しか通らないようにする (once per view: onDestroyView clears it)

	/**
	 * Implemented by the owner to receive badge-update requests and unread-count deltas, forwarded
	 * from the personal view and from the unread-count receiver.
	 */
	public interface OnContentTabFragmentListener extends EventListener {
		void requireUpdateContentBadge(JSONArray contentIds);
		void changeContentUnreadCount(int diff);
	}

   /**
    * @see android.support.v4.app.Fragment#onDestroyView()
    */
	@Override
	public void onDestroyView() {
		// All five receivers are removed here because onStart registers them once per view;
		// getActivity() is dereferenced, so the fragment must still be attached.
		LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).unregisterReceiver(mChangedContentReceiver);
		LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).unregisterReceiver(mDeletedContentReceiver);
		LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).unregisterReceiver(mChangeContentUnreadCountReceiver);
		LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).unregisterReceiver(mChangedLikeReceiver);
		LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).unregisterReceiver(mCreatedCommentReceiver);
		// A new view gets its tab and the receivers again at the next onStart.
		isStart = false;

		super.onDestroyView();
	}

   /**
    * @see android.support.v4.app.Fragment#onStart()
    */
	@Override
	public void onStart() {
		super.onStart();
		
		if(!isStart){
			// setBadgeValue uses mTabBar and mPersonalView, so this needs onCreateView to have
			// run; it pushes the count stored by setFirstBadgeCount into the tab title and the
			// personal view.
			setBadgeValue(mPersonalBadgeCount);
			mTabBar.selectTab(TAB_INDEX_PERSONAL);
			// Runs only on the first onStart of each view: the badge title, the initial Personal
			// tab and the five receivers are set up once, and later onStart calls skip all of it.
			LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
					mChangedContentReceiver, new IntentFilter("ARCNotificationChangedContent"));
			LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
					mDeletedContentReceiver, new IntentFilter("ARCNotificationDeletedContent"));
			LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
					mChangeContentUnreadCountReceiver, new IntentFilter("ARCNotificationChangeContentUnreadCount"));
			LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
					mChangedLikeReceiver, new IntentFilter("ARCNotificationChangedLike"));
			LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(
					mCreatedCommentReceiver, new IntentFilter("ARCNotificationCreatedComment"));
			isStart = true;
		}
	}

   /**
    * @see android.support.v4.app.Fragment#onHiddenChanged(boolean)
    */
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Only becoming visible matters here: the child view of the current tab redraws, and
		// hiding triggers nothing.
		super.onHiddenChanged(hidden);

		//表示/非表示が切り替わる時に再描画
		if (!hidden && (mCurrentTabIndex == TAB_INDEX_PERSONAL)) {
			mPersonalView.hiddenChangedToVisible();
		} else if (!hidden) {
			mLikeView.hiddenChangedToVisible();
		}
	}

   /**
    * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
    */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:");
		/**
		 * UI Settings
		 */
		View view = inflater.inflate(R.layout.fragment_content_private_view, container, false);

		mTabBar = (InnerTabBar) view.findViewById(R.id.content_private_inner_tab_bar);
		// Titles are positional, so the first entry labels tab 0 and carries the badge count as it
		// stands before the view exists, for example from setFirstBadgeCount.
		List<String> titles = new ArrayList<String>();
		titles.add(getPersonalTabTitle());
		titles.add("\u559c \u6b22");
		mTabBar.setTitles(titles);
		mTabBar.setOnChangedInnerTabBarListener(this);

		mPersonalView = (PrivateContentPersonalView) view.findViewById(R.id.private_content_personal_view);
		mLikeView = (PrivateContentLikeView) view.findViewById(R.id.private_content_like_view);

		// Both child views get the activity, but only the personal view reports back to this
		// fragment as its listener.
		mPersonalView.setParentActivity(this.getActivity());
		mPersonalView.setOnPrivateContentPersonalViewListener(this);
		mLikeView.setParentActivity(this.getActivity());

		//タブ選択時に表示するのでgoneから開始
		mPersonalView.setVisibility(View.GONE);
		mLikeView.setVisibility(View.GONE);

		return view;
	}

	/**
	 * [戻る]ボタン処理: an open latest-messages or latest-comments list is closed.
	 * @return false when the press was handled here, true when MainActivity is to do its default
	 */
	public boolean execBackPressed() {
		// Starts as true, meaning not handled; it becomes false only when a visible list was
		// closed here.
		boolean flag = true;

		// For example, on tab 1 with the latest-comments list visible, that list is toggled closed
		// and false is returned; if the list is null or not visible, true is returned.
		if (mCurrentTabIndex == TAB_INDEX_PERSONAL) {
			//パーソナルでは[戻る]で表示中のリストを閉じる
			ContentsLatestMessagesView latestMessagesView = mPersonalView.getContentsLatestMessagesView();
			if (latestMessagesView != null && latestMessagesView.getVisibility() == View.VISIBLE) {
				mPersonalView.toggleLatestMessagesView();
				flag = false;
			}
		} else if (mCurrentTabIndex == TAB_INDEX_PERSONAL + 1) {
			//いいねのページで、黄色の吹き出しリストが表示されているならば[戻る]でそちらを閉じる
			ContentsLatestCommentsView latestCommentsView = mLikeView.getContentsLatestCommentsView();
			if (latestCommentsView != null && latestCommentsView.getVisibility() == View.VISIBLE) {
				mLikeView.toggleLatestCommentsView();
				flag = false;
			}
		}

		return flag;
	}

	/**
	 * バッジ更新対象のコンテンツIDを設定する
	 */
	public void setNeedBadgeRefreshIds(JSONArray contentIds, boolean isSystemInit) {
		// A null array counts as zero, which clears the badge.
		int len = contentIds != null ? contentIds.length() : 0;
		setBadgeValue(len);
		// The count alone sets the badge, for example 3 ids give a badge of 3; only a system init
		// also hands the ids, with whether this fragment is hidden, to the latest-messages view.
		if (isSystemInit) {
			mPersonalView.getContentsLatestMessagesView().setNeedBadgeRefreshIds(this.isHidden(), contentIds);
		}
	}

	private String getPersonalTabTitle() {
		String title = "";
		// For example, a count of 5 formats R.string.additional with "5"; a count of 0 gives the
		// plain personal title.
		if(mPersonalBadgeCount > 0){
			new StringBuilder(String.valueOf(getString(R.string.camera_error_save_image))).append(" ");
			title = getString(R.string.additional, String.valueOf(mPersonalBadgeCount));
		}else{
			title = getString(R.string.content_tab_segment_personal);
		}
		return title;
	}

	/**
	 * Only stores the value; it reaches the title when onCreateView builds the titles and again at
	 * the first onStart through setBadgeValue.
	 */
	public void setFirstBadgeCount(int badgeValue) {
		mPersonalBadgeCount = badgeValue;
	}
	
	private int getInnerTabPersonalBadgeValue() {
			return mPersonalBadgeCount;
	}

	@Override
	public void clickedInnerTabBarButton(int position) {
		//インナータブ変更時にはキーボードを外す
		AppUtils.hideKeyboard(getActivity());

		// A 300 ms fade from transparent to opaque, not held after it ends, played on whichever
		// view is being shown.
		AlphaAnimation anime = new AlphaAnimation(0.f, 1.f);
		anime.setDuration(300L);
		anime.setFillAfter(false);

		// The other view is set to GONE first, so only one child view is visible at a time.
		if (position == TAB_INDEX_PERSONAL) {
			//個人
			mLikeView.setVisibility(View.GONE);
			mPersonalView.startAnimation(anime);
			mPersonalView.setVisibility(View.VISIBLE);
			mPersonalView.hiddenChangedToVisible();
		} else {
			//いいね
			mPersonalView.setVisibility(View.GONE);
			mLikeView.startAnimation(anime);
			mLikeView.setVisibility(View.VISIBLE);
			mLikeView.hiddenChangedToVisible();
		}

		// Stored last; onHiddenChanged and execBackPressed read it to choose which child view to
		// act on.
		mCurrentTabIndex = position;
	}

	private void setBadgeValue(int count) {
		// Negative counts are dropped, and the previous badge count and title stay as they are.
		if (count >= 0) {
			mPersonalBadgeCount = count;
			// The title is rebuilt from the new count, so going from 2 to 1 still shows the badge
			// form, and 0 switches back to the plain title.
			mTabBar.setTitle(TAB_INDEX_PERSONAL, getPersonalTabTitle());			

			mPersonalView.setBadgeValue(mPersonalBadgeCount);
		}
	}

	@Override
	public void requireUpdateContentBadge(JSONArray contentIds) {
		// Called by the personal view as its listener; the request is passed up unchanged.
		if (mCustomListener != null) {
			mCustomListener.requireUpdateContentBadge(contentIds);
		}
	}

	@Override
	public void changeContentUnreadCount(int diff) {
		if (mCustomListener != null) {
			mCustomListener.changeContentUnreadCount(diff);
		}
	}

	public void setOnContentTabFragmentListener(OnContentTabFragmentListener listener) {
		mCustomListener = listener;
	}

   /**
    * ご本人編集コンテンツの既読カウント変更通知: the notebook's latest message, and its unread
    * count cleared on the list row, the inner tab and the footer once read
    */
	private BroadcastReceiver mChangeContentUnreadCountReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to -1 when the extra is missing; this receiver does not check it before
			// using it.
			int contentId = intent.getIntExtra("content_id", -1);
			ContentsLatestMessagesView latestMessagesView = mPersonalView.getContentsLatestMessagesView();
			PageMessage latestMessage = (PageMessage) intent.getSerializableExtra("latest_message");
			if (latestMessage != null) {
				latestMessagesView.changeLatestMessage(contentId, latestMessage);
			}
			// Each clearing broadcast lowers the badge by one and reports -1 to the listener; at a
			// badge of 0, setBadgeValue(-1) is ignored, but the listener still receives -1.
			if (intent.getBooleanExtra("clear_unread_count", false)) {
				latestMessagesView.clearContentUnreadCount(contentId);
				setBadgeValue(mPersonalBadgeCount - 1);
				changeContentUnreadCount(-1);
			}
		}
	};

   /**
    * コンテンツの編集通知 or 追加通知
    * 内容を更新し、パーソナルタブを選択する
    */
	private BroadcastReceiver mChangedContentReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a "data" extra nothing changes.
			String data = intent.getStringExtra("data");
			if (data != null) {
				{
					// The parsed result's type and notebook go to the personal view, and the tab
					// bar is then looked up again from getView() so that tab 0 is brought to the
					// front.
					ContentResult result = ContentResultParser.parse(data);
					NotebookDetail notebook = NotebookDetailParser.parseNotebookDetail(result.contentInfo);
					mPersonalView.changedContent(result.type, notebook);

					((InnerTabBar) getView().findViewById(R.id.content_private_inner_tab_bar)).selectTab(TAB_INDEX_PERSONAL);
				}
			}
		}
	};

   /**
    * コンテンツの削除通知
    * 既に表示されている場合は内容を削除する
    */
	private BroadcastReceiver mDeletedContentReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			int contentId = intent.getIntExtra("content_id", -1);

			// Negative ids, including the -1 default for a missing extra, are ignored.
			if (contentId >= 0) {
				mPersonalView.deletedContent(contentId);
			}
		}
	};

   /**
    * いいね通知
    */
	private BroadcastReceiver mChangedLikeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			//いいね数を変える
			int contentId = intent.getIntExtra("content_id", -1);
			boolean isLike = intent.getBooleanExtra("like", false);
			// Defaults to 0; only the personal view gets the count, while the like view gets the
			// content_info string instead.
			int newLikeCount = intent.getIntExtra("new_like_count", 0);

			if (contentId >= 0) {
				//パーソナルコンテンツ更新
				mPersonalView.changedLikeCount(contentId, isLike, newLikeCount);
				//いいねコンテンツ更新

				mLikeView.changedLikeCount(contentId, intent.getBooleanExtra("like", false), intent.getStringExtra("content_info"));
			}
		}
	};

   /**
    * コメント追加通知
    */
	private BroadcastReceiver mCreatedCommentReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			int contentId = intent.getIntExtra("content_id", -1);
			int newCommentCount = intent.getIntExtra("new_comments_count", 0);
			Comment createdComment = (Comment) intent.getSerializableExtra("latest_comment");

			// Counts update only with a valid id and a positive count, but the latest comment
			// below is applied on its own, even when the id is the -1 default.
			if (contentId >= 0 && newCommentCount > 0) {
				//パーソナルコンテンツ更新
				mPersonalView.changedCommentCount(contentId, newCommentCount);

				//いいねコンテンツ更新
				mLikeView.changedCommentCount(contentId, newCommentCount);
			}

			if (createdComment != null) {
				mLikeView.getContentsLatestCommentsView().changeLatestComment(contentId, createdComment);
			}
		}
	};

}
