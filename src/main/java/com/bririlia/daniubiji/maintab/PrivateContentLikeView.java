/*
 * Shows the notebooks the current user has liked as a paged list, loaded from the server with
 * AQuery and held in a PublicContentsAdapter, with pull-to-refresh, loading more on scroll, a sort
 * dialog, a search box and a fold-down latest-comments panel. requestLikeContents appends the next
 * page and requestRefreshLikeContents clears the list and reloads from offset 0. Each builds query
 * params, sends them, and sets mNowLoading; AQuery then calls back by method name into the
 * matching callback, which parses the stream and fills the adapter. mNowLoading and mAllLoaded are
 * shared by every loading path and keep requests from overlapping or running past the end.
 * mCurrentQuery keeps the search filter across paging, refresh and sort changes. setParentActivity
 * should be called before the sort menu, the search button or the comment animations are used, and
 * hiddenChangedToVisible starts the first load.
 */
package com.bririlia.daniubiji.maintab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.maintab.ContentsLatestCommentsView.OnContentsLatestCommentsViewListener;
import com.bririlia.daniubiji.maintab.PublicContentsAdapter.OnPublicContentsAdapterListener;
import com.bririlia.daniubiji.model.ContentRanking;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.model.NotebookDetailsWithHint;
import com.bririlia.daniubiji.model.NotebookDetailsWithHintParser;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.ui.ListProgressCell;
import com.bririlia.daniubiji.ui.ListProgressCell.OnListProgressCellListener;
import com.bririlia.daniubiji.ui.PopOverTriangleView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateContentLikeView extends LinearLayout implements TextWatcher, OnClickListener, OnEditorActionListener, OnContentsLatestCommentsViewListener, OnPublicContentsAdapterListener, OnListProgressCellListener {
	private static final String TAG = "PrivateContentLikeView";
	/**
	 * Page size sent as "per"; a page with fewer items than this marks the end of the list.
	 */
	private static final int REQUEST_PER = 20;
	/**
	 * Order matches the labels in showSortMenu, so a dialog index maps straight to a key; index 0
	 * is the default sort.
	 */
	static final String[] SORT_OPTIONS = { "liked_desc", "published_desc", "pv_desc", "like_desc" };
	/**
	 * Set once a page comes back short or empty; blocks requestLikeContents until a refresh or
	 * tappedReadMoreButton clears it.
	 */
	private boolean mAllLoaded;
	private boolean mNowLoading;
	/**
	 * The notebook from the latest clickedLike; its toString() goes into the like broadcast.
	 */
	private NotebookDetail mClickedContent;
	private String mSortKey;
	/**
	 * Subtracted from the adapter count when computing the paging offset, and reset to 0 on
	 * refresh.
	 */
	private int mNewContentCount;
	private PublicContentsAdapter mAdapter;
	private EditText mSearchEditText;
	/**
	 * Created lazily the first time the comments panel is opened.
	 */
	PopOverTriangleView mLatestCommentsTriangleView;
	private Activity mParentActivity;
	private AQuery mAq;
	private String mSortNames[];
	private PullToRefreshListView mListView;
	private ListProgressCell mListProgressCell;
	private ContentsLatestCommentsView mLatestCommentsView;
	/**
	 * Last query handed to a request method; null or empty means the list is unfiltered.
	 */
	String mCurrentQuery;
	/**
	 * Guards hiddenChangedToVisible so the first load runs only once.
	 */
	private boolean isStart;
	private final Runnable mDelayShowHelp = new Runnable() {
		@Override
		public void run() {
		}
	};

	public PrivateContentLikeView(Context context) {
		super(context);
		Log.d(TAG, "PrivateContentLikeView:");
		// Both constructors share initialize, the second being the one used when inflated from
		// XML.
		initialize(context);
	}

	public PrivateContentLikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG, "PrivateContentLikeView:");
		initialize(context);
	}

	/**
	 * Does nothing before setParentActivity. Focus is moved to a dummy view so it leaves the
	 * search field.
	 */
	private void hideKeyboard() {
		if (mParentActivity != null) {
			InputMethodManager imm = (InputMethodManager) mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
			mSearchEditText.clearFocus();
			findViewById(R.id.content_private_like_search_dummy_focus).requestFocus();
		}
	}

	/**
	 * When showing the empty footer, the text depends on mCurrentQuery: no query gives the
	 * empty-likes message, and a query gives the no-search-results message.
	 */
	private void hideOrEmptyFooter(boolean showEmptyFooter) {
		if (showEmptyFooter) {
			if (mCurrentQuery == null || mCurrentQuery.length() <= 0) {
				// 显示空白Footer
				mListProgressCell.showText(R.string.content_tab_like_empty);
			} else {
				mListProgressCell.showText(R.string.content_tab_search_empty);
			}
		} else {
			mListProgressCell.hide();
		}
	}

	/**
	 * Inflation must come first, since every findViewById below reads from the inflated layout.
	 */
	private void initialize(Context context) {
		LayoutInflater.from(context).inflate(R.layout.content_private_like_view, this);

		mAq = new AQuery(context);
		mListView = (PullToRefreshListView) findViewById(R.id.content_private_like_list);

		mLatestCommentsView = (ContentsLatestCommentsView) findViewById(R.id.content_private_latest_comments_view);

		mSearchEditText = (EditText) findViewById(R.id.content_private_like_search_edit_text);
		mSearchEditText.addTextChangedListener(this);
		mSearchEditText.setOnEditorActionListener(this);
		mSearchEditText.clearFocus();
		mSearchEditText.setEnabled(false);

		// No animation here, because mParentActivity is still null and the animations load through
		// it.
		setSearchAreaVisibility(false, false);

		ApiClient apiClient = ApiClient.getInstance(context.getApplicationContext());
		// At this point mParentActivity is null, so setSort only assigns mSortKey and
		// saveSortKeyToDB writes nothing.
		String sortKey = AppKeyValue.getUser(context.getApplicationContext(), apiClient.userId, "my_note_like_sort_key", "");
		if (sortKey != null && sortKey.length() > 0) {
			setSort(sortKey);
		} else {
			setSort(SORT_OPTIONS[0]);
		}

		findViewById(R.id.content_private_like_search_button).setOnClickListener(this);
		findViewById(R.id.content_private_like_sort_button).setOnClickListener(this);
		findViewById(R.id.content_private_like_latest_comments_button).setOnClickListener(this);
		mLatestCommentsView.setOnContentsLatestCommentsViewListener(this);
		findViewById(R.id.content_private_like_search_clear_button).setOnClickListener(this);
		findViewById(R.id.content_private_like_search_cancel_button).setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapter, View view, int position, long id) {
				// The click position counts one leading row before the adapter items, so position
				// 1 opens adapter item 0.
				if (position != 0) {
					PrivateContentLikeView.this.showNotebook(position - 1);
				}
			}
		});
		mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// false hides the footer, because the pull header already shows progress.
				PrivateContentLikeView.this.requestRefreshLikeContents(false, mCurrentQuery);
			}
		});
		mListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Can fire repeatedly while scrolling; requestLikeContents ignores calls while
				// loading or once everything is loaded.
				PrivateContentLikeView.this.requestLikeContents(mCurrentQuery);
			}
		});
		mAdapter = new PublicContentsAdapter(context);
		mAdapter.setOnPublicContentsAdapterListener(this);

		mListProgressCell = new ListProgressCell(context);
		mListProgressCell.setOnListProgressCellListener(this);
		// Added before setAdapter, which older ListView versions require for footers. The
		// null/false arguments make the footer unselectable.
		mListView.getRefreshableView().addFooterView(mListProgressCell, null, false);
		mListView.getRefreshableView().setFooterDividersEnabled(false);

		mListView.setAdapter(mAdapter);
	}

	/**
	 * Loads the next page. The offset is the item count minus mNewContentCount; for example, 40
	 * items and 0 new gives offset 40, so the next request asks for items 40–59.
	 */
	final void requestLikeContents(String aQuery) {
		if (mNowLoading || mAllLoaded || mAdapter == null) {
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content_type", "like");
		params.put("per", String.valueOf(REQUEST_PER));
		params.put("offset", String.valueOf(mAdapter.getCount() - mNewContentCount));

		// 确实一下mSortKey, 可能被修改掉了
		mSortKey = AppKeyValue.getUser(getContext(), ApiClient.getInstance(getContext()).userId, "my_note_like_sort_key", "");
		if (mSortKey == null || mSortKey.length() <= 0) {
			// mSortKey is empty or null here, so setSort always treats the default as a change and
			// assigns it.
			setSort(SORT_OPTIONS[0]);
		}
		params.put("sort_key", mSortKey);

		if (aQuery != null && aQuery.length() > 0) {
			params.put("q", aQuery);
		}
		// Stored so later scroll paging and pull refreshes keep the same filter.
		mCurrentQuery = aQuery;
		String url = ApiUrls.likedNoteListUrl + ApiClient.getInstance(getContext()).buildQueryUrl(getContext(), params);
		// Set before sending and cleared in the callback; this is the only thing stopping a second
		// request from starting.
		mNowLoading = true;
		mListProgressCell.loading();
		// AQuery finds requestLikeContentsCallback by name, so that method must stay public with
		// this exact signature.
		mAq.ajax(url, InputStream.class, this, "requestLikeContentsCallback");
	}

	/**
	 * Reloads from offset 0 with the in-memory mSortKey. If a load is already running it only ends
	 * the pull indicator; otherwise it clears the adapter and resets mAllLoaded and
	 * mNewContentCount before sending.
	 */
	final void requestRefreshLikeContents(boolean showLoadingFooter, String aQuery) {
		if (mNowLoading || mAdapter == null) {
			mListView.onRefreshComplete();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content_type", "like");
		params.put("per", String.valueOf(REQUEST_PER));
		params.put("offset", "0");// Zero
		params.put("sort_key", mSortKey);

		if (aQuery != null && aQuery.length() > 0) {
			params.put("q", aQuery);
		}
		mCurrentQuery = aQuery;
		String url = ApiUrls.likedNoteListUrl + ApiClient.getInstance(getContext()).buildQueryUrl(getContext(), params);
		mNewContentCount = 0;
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		mAllLoaded = false;
		mNowLoading = true;
		if (showLoadingFooter) {
			mListProgressCell.loading();
		} else {
			mListProgressCell.hide();
		}
		mAq.ajax(url, InputStream.class, this, "requestRefreshLikeContentsCallback");
	}

	/**
	 * Writes to the per-user store only after setParentActivity has been called.
	 */
	private void saveSortKeyToDB(String aNewKey) {
		if (mParentActivity != null) {
			ApiClient apiClient = ApiClient.getInstance(mParentActivity.getApplicationContext());
			AppKeyValue.setUser(mParentActivity.getApplicationContext(), apiClient.userId, "my_note_like_sort_key", "", aNewKey);
		}
	}

	/**
	 * Swaps the action bar and the search bar. Hiding also closes the keyboard and disables the
	 * edit text so it takes no input while out of sight. Animated changes load the animation
	 * through mParentActivity.
	 */
	private void setSearchAreaVisibility(boolean visible, boolean animation) {
		View actionArea = findViewById(R.id.content_private_like_action_area);
		View searchArea = findViewById(R.id.content_private_like_search_area);
		if (!visible) {
			actionArea.setVisibility(VISIBLE);
			if (animation)
				searchArea.startAnimation(AnimationUtils.loadAnimation(mParentActivity, R.anim.fade_out));
			searchArea.setVisibility(GONE);
			hideKeyboard();
			mSearchEditText.setEnabled(false);
		} else {
			actionArea.setVisibility(GONE);
			if (animation)
				searchArea.startAnimation(AnimationUtils.loadAnimation(mParentActivity, R.anim.fade_in));
			searchArea.setVisibility(VISIBLE);
			mSearchEditText.setEnabled(true);
		}
	}

	/** 设置排序规则，排序规则变化时，返回true */
	final boolean setSort(String aNewSort) {
		// A key outside SORT_OPTIONS leaves mSortKey alone and returns false. A valid new key is
		// saved before it is assigned; for example, going from "liked_desc" to "pv_desc" returns
		// true, and choosing "pv_desc" again returns false.
		for (int i = 0; i < SORT_OPTIONS.length; ++i) {
			if (SORT_OPTIONS[i].equals(aNewSort)) {
				if (!aNewSort.equals(mSortKey)) {
					saveSortKeyToDB(aNewSort);
					mSortKey = SORT_OPTIONS[i];
					return true;
				}
				return false;
			}
		}
		return false;
	}

	final void showNotebook(int position) {
		// Assumes the view's context is an Activity. A null item opens nothing.
		Activity activity = (Activity) getContext();
		Object itemObj = mAdapter.getItem(position);
		if (itemObj != null) {
			Intent intent = new Intent(activity, NotebookViewerActivity.class);
			NotebookDetail notedetail = (NotebookDetail) itemObj;
			intent.putExtra("content_id", notedetail.id);
			intent.putExtra("selectTab", "pages");
			activity.startActivity(intent);
		}
	}

	private void showSortMenu() {
		// Labels are built once and follow the order of SORT_OPTIONS.
		if (mSortNames == null) {
			mSortNames = new String[] { "最新喜欢", "最新发表", "最多浏览", "最多喜欢" };
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
		int checkedItem = 0;
		// The current key's index is preselected, and 0 is used if mSortKey matches none.
		for (int i = 0; i < SORT_OPTIONS.length; i++) {
			if (SORT_OPTIONS[i].equals(mSortKey)) {
				checkedItem = i;
			}
		}
		builder.setSingleChoiceItems(mSortNames, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Refetches with the loading footer only when the key actually changed, keeping
				// the current search.
				if (PrivateContentLikeView.this.setSort(SORT_OPTIONS[which])) {
					PrivateContentLikeView.this.requestRefreshLikeContents(true, mCurrentQuery);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The clear button is shown only while the search field has text.
		if (mSearchEditText.getText().length() > 0) {
			findViewById(R.id.content_private_like_search_clear_button).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.content_private_like_search_clear_button).setVisibility(View.GONE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * The adapter returns non-zero when it changed a matching item; only then is the list redrawn.
	 */
	public void changedCommentCount(int contentId, int newCommentCount) {
		boolean contentUpdated = false;
		if (mAdapter.addCommentsCount(contentId, newCommentCount) != 0) {
			contentUpdated = true;
		}
		if (contentUpdated) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A like inserts the notebook at the top, built from the contentInfo JSON, unless it is
	 * already listed or contentInfo is null. An unlike removes it by id.
	 */
	public void changedLikeCount(int contentId, boolean newLiked, String contentInfo) {
		if (newLiked) {
			// 喜欢操作，检测是否已存在，如果不存在，需要增加内容
			if (!mAdapter.checkExistContent(contentId) && contentInfo != null) {
				try {
					JSONObject jsonContent = new JSONObject(contentInfo);
					NotebookDetail content = new NotebookDetail();
					content.id = jsonContent.optInt("id");
					content.name = jsonContent.optString("name");
					content.cover = jsonContent.optJSONObject("cover");
					try {
						// The cover's "url" is filled from "thumb_s_url". If that put throws, like
						// is left unset on the new item.
						content.cover.put("url", content.cover.optString("thumb_s_url"));
						content.like = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The inserted item is marked as not authored by the user, not editable,
					// public and not new.
					content.authorFlag = false;
					content.haveEditPermission = false;
					content.publicFlag = true;
					content.newFlag = false;
					JSONObject jsonAuthor = jsonContent.optJSONObject("author");
					ContentRanking author = new ContentRanking();
					author.id = jsonAuthor.optInt("id");
					author.name = jsonAuthor.optString("name");
					author.thumbUrl = jsonAuthor.optString("thumb_url");
					content.author = author;
					content.countData = jsonContent.optJSONObject("count_data");
					// Index 0 puts the newest like first.
					mAdapter.addData(0, content);
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {// 数据不合法
					e.printStackTrace();
				}
			}
		} else {
			// 取消喜欢操作，检测是否已存在，如果存在则需要删除
			mAdapter.removeData(contentId);
			mAdapter.notifyDataSetChanged();
		}
	}

	/** 喜欢一条笔记(或取消喜欢) */
	@Override
	public void clickedLike(NotebookDetail notebook, int position, View anchor) {
		// Updates the list before the server answers: it flips the like flag and adjusts the
		// "like" count, which never goes below 0. For example, like null with count 5 gives liked
		// with count 6, and unliking with count 0 stays at 0. It then marks the button selected
		// and sends the request.
		HashMap<String, String> params = new HashMap<String, String>();
		this.mClickedContent = notebook;
		// A null like counts as not liked, so the first tap always likes.
		boolean newLike = !Boolean.TRUE.equals(notebook.like);// 原来是取消喜欢，则变成喜欢；反之也成立
		notebook.like = newLike;
		int fLikeCount = 0;
		int oldLikeCount = notebook.countData.optInt("like");
		if (newLike) {
			fLikeCount = oldLikeCount + 1;
		} else if (oldLikeCount > 0) {
			fLikeCount = oldLikeCount - 1;
		}
		try {
			notebook.countData.put("like", fLikeCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((ImageButton) anchor).setSelected(newLike);

		params.put("like_value", String.valueOf(newLike));
		params.put("contentId", String.valueOf(notebook.id));
		String url = ApiUrls.likeNotebookUrl + ApiClient.getInstance(getContext()).buildQueryUrl(getContext(), params);
		// requestPostLikeCallback handles the reply.
		mAq.ajax(url, JSONObject.class, this, "requestPostLikeCallback");
	}

	public ContentsLatestCommentsView getContentsLatestCommentsView() {
		return mLatestCommentsView;
	}

	/**
	 * Only the first call loads the list and posts mDelayShowHelp after 500 ms; later calls do
	 * nothing.
	 */
	public void hiddenChangedToVisible() {
		if (!isStart) {
			requestLikeContents(null);
			new Handler().postDelayed(mDelayShowHelp, 500);
			isStart = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_private_like_sort_button:
			showSortMenu();
			break;
		case R.id.content_private_like_search_button:
			// The comments panel is closed before the search bar opens.
			if (mLatestCommentsView.getVisibility() == View.VISIBLE) {
				toggleLatestCommentsView();
			}
			mSearchEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
			setSearchAreaVisibility(true, true);
			break;
		case R.id.content_private_like_latest_comments_button:
			toggleLatestCommentsView();
			break;
		case R.id.content_private_like_search_clear_button:
			mSearchEditText.setText("");
			mSearchEditText.requestFocus();
			break;
		case R.id.content_private_like_search_cancel_button:
			// Cancelling hides the search bar, empties the field and reloads the unfiltered list
			// with a null query.
			setSearchAreaVisibility(false, true);
			mSearchEditText.setText("");
			requestRefreshLikeContents(true, null);
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A search runs on the IME search action or the Enter key. Returning true consumes the
		// event; other actions fall through as false.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			hideKeyboard();
			requestRefreshLikeContents(true, mSearchEditText.getText().toString());
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	public void requestLikeContentsCallback(String url, InputStream stream, AjaxStatus status) {
		// The footer and the loading flag are reset before the status is checked, so a failed
		// request still allows the next load. On failure the list stays as it was.
		mListProgressCell.hide();
		mNowLoading = false;
		if (status.getCode() == HttpURLConnection.HTTP_OK && stream != null) {
			{
				NotebookDetailsWithHint notebooks = NotebookDetailsWithHintParser.parseNotebookDetailsWithHint(stream);
				if (notebooks != null) {
					List<NotebookDetail> notebookList = notebooks.getResources();
					if (notebookList.size() > 0) {
						// The page is appended at the end. A page shorter than REQUEST_PER, for
						// example 15 of 20, means there are no more items.
						mAdapter.addData(mAdapter.getCount(), notebookList);
						mAdapter.notifyDataSetChanged();
						mNowLoading = false;
						if (notebookList.size() < REQUEST_PER) {
							mAllLoaded = true;
						}
						hideOrEmptyFooter(false);
					} else {
						mNowLoading = false;
						// An empty page ends paging; the empty-state text appears only if the list
						// has no items at all.
						mAllLoaded = true;// 不再检查
						hideOrEmptyFooter(mAdapter.getCount() == 0);
					}
				}
			}
		}
	}

	public void requestPostLikeCallback(String url, JSONObject json, AjaxStatus status) {
		// The reply is acted on only if it has a "like" field. error_code 1 shows the server
		// message as a toast. Otherwise a local "ARCNotificationChangedLike" broadcast carries the
		// server's content id, count and like flag, along with mClickedContent.
		if (status.getCode() == HttpURLConnection.HTTP_OK && json != null) {
			if (json.has("like")) {
				if (json.optInt("error_code") == 1 && json.optString("message") != null) {
					Toast.makeText(getContext(), json.optString("message"), Toast.LENGTH_LONG).show();
				} else {
					Intent notificationIntent = new Intent("ARCNotificationChangedLike");
					notificationIntent.putExtra("content_id", json.optInt("contentId"));
					notificationIntent.putExtra("new_like_count", json.optInt("fLikeCount"));
					notificationIntent.putExtra("like", json.optBoolean("like"));
					notificationIntent.putExtra("content_info", mClickedContent.toString());
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(notificationIntent);
				}
			}
		}
	}

	public void requestRefreshLikeContentsCallback(String url, InputStream stream, AjaxStatus status) {
		// The pull indicator is ended before anything else, whatever the outcome.
		mListView.onRefreshComplete();
		mListProgressCell.hide();
		mNowLoading = false;
		if (status.getCode() == HttpURLConnection.HTTP_OK && stream != null) {
			{
				NotebookDetailsWithHint notebooks = NotebookDetailsWithHintParser.parseNotebookDetailsWithHint(stream);
				if (notebooks != null) {
					List<NotebookDetail> notebookList = notebooks.getResources();
					if (notebookList.size() > 0) {
						// The adapter was cleared when the refresh started, so inserting at 0
						// fills it from the top.
						mAdapter.addData(0, notebookList);
						mAdapter.notifyDataSetChanged();
					}
					mNowLoading = false;
					if (notebookList.size() < REQUEST_PER) {
						mAllLoaded = true;
					}
					// The empty footer is shown only when the refresh left no items; otherwise the
					// footer stays hidden.
					if (mAdapter.getCount() == 0) {
						hideOrEmptyFooter(true);
					}
				}
			}
		}
	}

	public void setParentActivity(Activity parentActivity) {
		// Needed by the dialog, the keyboard code, the animations and the latest-comments launch.
		mParentActivity = parentActivity;
	}

	/**
	 * 点击了最新评论
	 */
	@Override
	public void showNotebookFromLatestCommentsView(int clickedContentId) {
		// Opens the viewer on its comments tab, started from mParentActivity.
		Intent intent = new Intent(mParentActivity, NotebookViewerActivity.class);
		intent.putExtra("content_id", clickedContentId);
		intent.putExtra("selectTab", "comments");
		mParentActivity.startActivity(intent);
	}

	/**
	 * 点击了更多推荐
	 */
	@Override
	public void tappedReadMoreButton() {
		// Clears both guards so the footer button can always send a request, continuing from the
		// current offset with the current query.
		mAllLoaded = false;
		mNowLoading = false;
		requestLikeContents(mCurrentQuery);
	}

	/**
	 * 显示最新评论
	 */
	public void toggleLatestCommentsView() {
		// The button's selected state follows the panel. Visibility is set right after the
		// animation starts, and the triangle is hidden or shown only when its animation ends.
		Button btn = (Button) findViewById(R.id.content_private_like_latest_comments_button);
		// 当前状态是显示评论，则隐藏
		if (mLatestCommentsView.getVisibility() == View.VISIBLE) { // 收回要的评论
			btn.setSelected(false);
			Animation ani = AnimationUtils.loadAnimation(mParentActivity, R.anim.slide_out_to_top);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (mLatestCommentsTriangleView != null) {
						mLatestCommentsTriangleView.setVisibility(View.GONE);
					}
				}
			});
			mLatestCommentsView.startAnimation(ani);
			mLatestCommentsView.setVisibility(View.GONE);
		}
		// 当前状态是隐藏评论，则显示
		else { // 展开要的评论
			btn.setSelected(true);
			if (mLatestCommentsTriangleView == null) {
				mLatestCommentsTriangleView = new PopOverTriangleView(getContext());
				ViewGroup widget = (ViewGroup) findViewById(R.id.content_private_like_latest_comments_button_wp);
				// The triangle's size comes from the wrapper's measured height. For example, a
				// height of 80 gives a 40×20 triangle with a left margin of 20 and a top margin of
				// 60, which puts it at the bottom edge.
				int width = widget.getMeasuredHeight() / 2;
				int height = widget.getMeasuredHeight() / 4;
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
				lp.setMargins(width / 2, widget.getMeasuredHeight() - height, 0, 0);
				widget.addView(mLatestCommentsTriangleView, lp);
			}
			// The comments view is told it is becoming visible before its slide-in starts.
			mLatestCommentsView.hiddenChangedToVisible();
			Animation ani = AnimationUtils.loadAnimation(mParentActivity, R.anim.slide_in_from_top);
			ani.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					if (mLatestCommentsTriangleView != null) {
						mLatestCommentsTriangleView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}

			});
			mLatestCommentsView.startAnimation(ani);
			mLatestCommentsView.setVisibility(View.VISIBLE);
		}
	}
}
