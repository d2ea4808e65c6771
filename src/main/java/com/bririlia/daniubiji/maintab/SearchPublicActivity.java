package com.bririlia.daniubiji.maintab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.model.NotebookDetailsWithHint;
import com.bririlia.daniubiji.model.NotebookDetailsWithHintParser;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen for public contents. It handles the search field, the keyboard search action,
 * header clicks and adapter callbacks, and loads results in pages of REQUEST_PER.
 */
public class SearchPublicActivity extends BaseActivity implements
TextWatcher, OnClickListener, TextView.OnEditorActionListener,
PublicContentsGridAdapter.OnPublicContentsGridAdapterListener{

	private static final String TAG = "SearchPublicActivity";

	/**
	 * Page size sent as "per". A response with fewer items than this marks the list as fully
	 * loaded.
	 */
	private static final int REQUEST_PER = 20;
	
	PublicContentsGridAdapter mAdapter;
	
	/**
	 * Keeps a single request in flight. It is set before each request and cleared when its
	 * response arrives or the reload button is pressed.
	 */
	private boolean mNowLoading;
	private boolean mAllLoaded;
	private AQuery mAq;
	/**
	 * Becomes true at the end of the first onStart, so the first search and the receivers'
	 * registration run once.
	 */
	private boolean isStart;
	String mCurrentQuery;
	EditText mSearchEditText;
	private NotebookDetail mClickedContent;
	private int mClickedLikeCount;
	
	/**
	 * The sort key is stored per user. A null or empty stored value falls back to the popup's
	 * default key.
	 */
	private String getSortKey() {
		ApiClient apiClient = ApiClient.getInstance(getApplicationContext());
		String sortKey = AppKeyValue.getUser(getApplicationContext(), apiClient.userId,
				"search_content_sort_key", "");
		if (sortKey == null || sortKey.length() <= 0) {
			sortKey = PublicSearchSettingsPopupWindow.getDefaultSortKey();
		}
		return sortKey;
	}

	/**
	 * Ends the pull-to-refresh animation after 200 ms. The view is looked up when the runnable
	 * runs and skipped if it is gone.
	 */
	private void hideRefreshView() {
		// 0.2초 딜레이를 줌
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PullToRefreshGridView refreshView = (PullToRefreshGridView) findViewById(R.id.content_public_list);
				if (refreshView != null) {
					refreshView.onRefreshComplete();
				}
			}
		}, 200);
	}

	// getCount 가 1 이면 데이터가 없는 것으로 판단
	private boolean isDataCountZero() {
		return mAdapter.getCount() == 1;
	}

	// 추천 검색어 목록 표시
	private void setRecommendedWordsView(boolean hasWord, List<String> words) {
		if (hasWord) {
			ViewGroup container = (ViewGroup) findViewById(R.id.recommended_word_container);
			// Cleared first so repeated calls do not stack duplicate word rows.
			container.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (String word : words) {
				View itemView = inflater.inflate(R.layout.listview_default_item, container, false);
				itemView.setClickable(true);
				itemView.setOnClickListener(this);
				((TextView) itemView.findViewById(R.id.listview_default_item_text)).setText(word);
				container.addView(itemView);
				findViewById(R.id.no_result_wp).setVisibility(View.GONE);
			}
			findViewById(R.id.no_result_wp).setVisibility(View.VISIBLE);
		}
	}

	private BroadcastReceiver mChangedLikeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which the check below rejects.
			int contentId = intent.getIntExtra("content_id", -1);
			boolean like = intent.getBooleanExtra("like", false);
			int newCount = intent.getIntExtra("new_like_count", 0);
			// 전달받은 ID에 해당되는 내용을 수정할 필요가 있으므로 전달받은 ID와 like 개수를 통해서 수정
			if (contentId >= 0) { // ID가 있다면
				// The adapter returns a negative position when no loaded item has this id, and
				// then nothing is redrawn.
				int position = mAdapter.changedLikeCount(contentId, like, newCount); // 해당하는 아이템이 있는지 검색
				if (position >= 0) { // 해당되는 아이템 찾았다면
					// UI 갱신 요청
					mAdapter.notifyDataSetChanged();
				}
			}
		}
    };
	
	private BroadcastReceiver mCreatedCommentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int contentId = intent.getIntExtra("content_id", -1);
			int newCount = intent.getIntExtra("new_comments_count", 0);
			// 전달받은 ID에 해당되는 내용을 수정할 필요가 있으므로 전달받은 ID와 댓글 개수를 통해서 수정
			if (contentId >= 0) { // ID가 있다면
	        	// Only a positive count is applied. A missing extra gives 0 and is ignored.
	        	if (newCount > 0) {
	        		int position = mAdapter.addCommentsCount(contentId, newCount); // 해당하는 아이템이 있는지 검색
	        		if (position >= 0) { // 해당되는 아이템 찾았다면
	        			// UI 갱신 요청
	        			mAdapter.notifyDataSetChanged();
	        		}
	        	}
			}
		}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set main view
		setContentView(R.layout.search_public_activity);

		Log.d(TAG, "onCreate:");

		Intent intent = getIntent();
		if (intent == null) {
			errorOnCreate();
			finish();
		}

		mCurrentQuery = intent.getStringExtra("first_query");

		// Set left button action
		View leftButton = findViewById(R.id.content_public_list_header_left_button);
		leftButton.setOnClickListener(this);

		{ // 가운데 입력창 설정
			mSearchEditText = (EditText)findViewById(R.id.content_public_search_edit_text);
			mSearchEditText.addTextChangedListener(this);
			mSearchEditText.setOnEditorActionListener(this);
			{ // x 버튼 설정
				View clearButton = findViewById(R.id.content_public_search_clear_button);
				clearButton.setVisibility(View.GONE);
				clearButton.setOnClickListener(this);
			}
		}
		
		{
			PullToRefreshGridView gridView = (PullToRefreshGridView)findViewById(R.id.content_public_list);
			gridView.getRefreshableView().setNumColumns(PublicContentsGridAdapter.getNumColumns(this)); 
			gridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					hideKeyboard();
					showNotebook(position);
				}

				
			});
			// Reaching the end of the grid asks for more. The mNowLoading guard drops repeated
			// calls while a request is running.
			gridView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
				public void onLastItemVisible() {
					requestPublicContents(mCurrentQuery);
				}
			});
			
	        // Set adapter
			mAdapter = new PublicContentsGridAdapter(this, true, null);
	        // The loading indicator stays hidden until a query is actually sent.
	        mAdapter.setVisibleLoadingIndicator(false);
	        mAdapter.notifyDataSetChanged();
	        mAdapter.setOnPublicContentsGridAdapterListener(this);
	        
			gridView.setAdapter(mAdapter);			
		}
		
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mChangedLikeReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mCreatedCommentReceiver);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		mAq = new AQuery(this);
			
		if (!isStart) { // 처음 시작
			if (mCurrentQuery == null) { // 추천 검색어가 없으면 포커스를 준다.
				mSearchEditText.requestFocus();
			} else {
				mSearchEditText.setText(mCurrentQuery);
			
				mAdapter.setVisibleLoadingIndicator(true);
				requestPublicContents(mCurrentQuery);
			}
		
			// 좋아요, 댓글 알림 수신 등록
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mChangedLikeReceiver,
				new IntentFilter("ARCNotificationChangedLike"));
			// Registered once, on the first onStart, and removed in onDestroy.
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mCreatedCommentReceiver,
				new IntentFilter("ARCNotificationCreatedComment"));
		}
		
		isStart = true;
	}
	
	/**
	 * Asks for the next page of the query, after the results loaded (the adapter also counts its
	 * indicator cell), then stores the query as mCurrentQuery.
	 */
	final void requestPublicContents(String query) {
		if (!mNowLoading && !mAllLoaded && mAdapter != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("per", String.valueOf(REQUEST_PER));
			params.put("offset", String.valueOf(mAdapter.getCount() - 1));
			params.put("sort_key", getSortKey());
			params.put("q", query);
			mCurrentQuery = query;
			String requestUrl = ApiUrls.contentRankingsBySubUrl + ApiClient.getInstance(getBaseContext()).buildQueryUrl(getBaseContext(), params);
			// Set before the call so a second trigger during the request returns early.
			mNowLoading = true;
			mAdapter.setVisibleLoadingIndicator(true);
			// AQuery calls the named method on this object by reflection. The callback must stay
			// public and keep this exact name and signature.
			mAq.ajax(requestUrl, InputStream.class, this, "requestPublicContentsCallback");
		}
	}
	
	final void showNotebook(int position) {
		Object data = mAdapter.getItem(position);
		if (data != null) {
			NotebookDetail resource = (NotebookDetail)data;
			Intent intent = new Intent(this, NotebookViewerActivity.class);
			intent.putExtra("content_id", resource.id);
			intent.putExtra("selectTab", "pages");
			startActivity(intent);
		}
	}

	public void requestPublicContentsCallback(String url,
			InputStream is, AjaxStatus status) {
		// A non-200 status, a null stream or a reply without resources (an error reply) loads
		// nothing.
		if (status.getCode() == 200 && is != null) {
				NotebookDetailsWithHint notebookDetails = NotebookDetailsWithHintParser.parseNotebookDetailsWithHint(is);
				if (notebookDetails != null && notebookDetails.getResources() != null) {

					List<NotebookDetail> items = notebookDetails.getResources();
					if (items.size() > 0) {
						mAdapter.addData(items);
						mAdapter.notifyDataSetChanged();
					}
					mNowLoading = false;
					// Example: a page of 7 items is fewer than 20, so no later page is expected.
					if (items.size() < REQUEST_PER) {
						mAllLoaded = true;
					}
					mAdapter.setVisibleLoadingIndicator(false);
				}
		}
		// Still loading means nothing was loaded: the loading ends and the reload cell shows.
		if (mNowLoading) {
			mNowLoading = false;
			mAdapter.setReadMore(true);
		}
	}
	
	/**
	 * A new search for the text of the search field: its first page replaces the results shown.
	 * An empty field only shows a warning.
	 */
	private void requestRefreshPublicContents() {
		if (!mNowLoading && mAdapter != null) {
			String sendQuery = ((EditText)findViewById(R.id.content_public_search_edit_text)).getText().toString();
			if (sendQuery.length() == 0) {
				hideRefreshView();
				Toast.makeText(this, AppUtils.getStringResource("explore_tab_search_warning_no_query", this), Toast.LENGTH_LONG).show();
				return;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("per", String.valueOf(REQUEST_PER));
			params.put("offset", "0");
			params.put("sort_key", getSortKey());
			params.put("q", sendQuery);
			mCurrentQuery = sendQuery;
			String requestUrl = ApiUrls.contentRankingsBySubUrl + ApiClient.getInstance(getBaseContext()).buildQueryUrl(getBaseContext(), params);
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			mAllLoaded = false;
			mNowLoading = true;
			mAdapter.setVisibleLoadingIndicator(true);
			mAq.ajax(requestUrl, InputStream.class, this, "requestRefreshPublicContentsCallback");
		} else {
			// When a request is already running, only the refresh spinner is dismissed.
			hideRefreshView();
		}
	}
	
	public void requestRefreshPublicContentsCallback(String url,
			InputStream is, AjaxStatus status) {
		requestPublicContentsCallback(url, is, status);
	}
	
	@Override
	public void clickReloadButton() {
		// Both flags are cleared so the request below runs even if an earlier one never completed.
		mAllLoaded = false;
		mNowLoading = false;
		requestPublicContents(mCurrentQuery);
	}

	@Override
	public void clickLikeButton(NotebookDetail content,
			int listIndexofAdapter, Button likeButton, TextView likeCountLabel) {
		HashMap<String, String> params = new HashMap<String, String>();
		mClickedContent = content;
		// 좋아요 처리로 적합한 입력값 생성
		boolean newLikeFlag = !Boolean.TRUE.equals(content.like);
		content.like = newLikeFlag;
		// Like count 변경
		int likeCount = content.countData.optInt("like");
		mClickedLikeCount = likeCount;
		// The count never drops below zero. Example: unliking at 0 stays 0, and unliking at 5
		// gives 4.
		likeCount = (newLikeFlag ? likeCount + 1 : (likeCount > 0 ? likeCount - 1 : 0));
		try {
			content.countData.put("like", likeCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The screen changes before the server replies. The reply triggers a broadcast, or a
		// refusal puts the cell back.
		likeCountLabel.setText(String.valueOf(likeCount));

		// Set like button status
		AppUtils.setButtonSelected(likeButton, newLikeFlag);
		// 좋아요 처리 요청
		ApiClient.getInstance(getApplicationContext());
		params.put("like_value", String.valueOf(newLikeFlag));
		params.put("contentId", String.valueOf(content.id));
		String requestUrl = ApiUrls.likeNotebookUrl
				+ ApiClient.getInstance(this).buildQueryUrl(this, params);
		mAq.ajax(requestUrl, JSONObject.class,
				this, "requestPostLikeCallback");
	}
	
	public void requestPostLikeCallback(String url, JSONObject json, AjaxStatus status) {
		// Other screens learn of the change through this broadcast. Nothing is sent unless the
		// reply has a "like" field.
		if (status.getCode() == 200 && json != null && json.has("like")) {
			Intent intent = new Intent("ARCNotificationChangedLike");
			intent.putExtra("content_id", json.optInt("contentId"));
			intent.putExtra("new_like_count", json.optInt("fLikeCount"));
			intent.putExtra("like", json.optBoolean("like"));
			intent.putExtra("content_info", mClickedContent.toString());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		} else {
			// The server kept the notebook as it was, so the cell gets back its state and count
			// from before the tap.
			mAdapter.changedLikeCount(mClickedContent.id, !mClickedContent.like, mClickedLikeCount);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	// 입력창 hint 지우기 버튼 App에서 용어
	public void afterTextChanged(Editable s) {
		if (((EditText)findViewById(R.id.content_public_search_edit_text)).getText().length() > 0)
			findViewById(R.id.content_public_search_clear_button).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.content_public_search_clear_button).setVisibility(View.GONE);
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}
	
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Triggered by the keyboard search action or by Enter. Returning true consumes the event.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			// Action when selected "search" on keyboard
			this.searchAction();

			return true;
		}

		return false;
	}
	
	// public content 검색
	public void searchAction() {
		requestRefreshPublicContents();
	}
	
	public void hideKeyboard() {
		// hide keyboard
		View editText = findViewById(R.id.content_public_search_edit_text);
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		// hide cursor on code input
		editText.clearFocus();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.content_public_list_header_left_button: // 헤더 왼쪽 백버튼 클릭
			finish();
			break;

		case R.id.content_public_search_clear_button:
			// Clearing the text fires afterTextChanged, which hides this clear button again.
			mSearchEditText.setText("");
			mSearchEditText.requestFocus();
			break;

		default:
			break;
		}
	}
}
