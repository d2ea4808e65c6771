/*
 * Runs a paged, pull-to-refresh list whose data comes from HTTP requests made through AQuery. The
 * first onStart loads the first page, reaching the last item loads the next page through
 * requestItems, and pulling down calls requestRefreshItems, which calls clear() first. Subclasses
 * supply the URLs and parse each response in the success-callback hooks, as a JSONObject or a raw
 * InputStream depending on setApiType. Each hook returns how many items arrived, and a count below
 * getRequestPer ends paging. The mNowLoading and mAllLoaded flags gate requests, and a footer
 * ListProgressCell shows loading, empty text or the read-more state.
 */
package com.bririlia.daniubiji.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;

import net.vvakame.util.jsonpullparser.JsonFormatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @name BaseSimpleListActivity.java
 * @description 簡単なListを実現するためにこのクラスを継承
 */
public class BaseSimpleListActivity extends BaseActivity implements ListProgressCell.OnListProgressCellListener, NavigationBarListener {
	
	// 読込方式
	public static final int API_TYPE_JSON = 1;
	/**
	 * Selects how responses are delivered: as a parsed JSONObject or as a raw InputStream. JSON is
	 * the default.
	 */
	public static final int API_TYPE_STREAM = 2;
	
	private FlatNavigationBar mHeader;
	PullToRefreshListView mListView;
	private ListProgressCell mListProgressCell;
	
	private int mApiType = API_TYPE_JSON;
	/**
	 * True while a request is in flight. It blocks requestItems and makes requestRefreshItems only
	 * hide the pull indicator.
	 */
	private boolean mNowLoading;
	/**
	 * Once true, requestItems does nothing until a refresh with a refresh URL or the read-more
	 * button clears it.
	 */
	private boolean mAllLoaded;
	/**
	 * String resource shown in the footer when a load leaves the list empty; the default -1 (or
	 * any value of 0 or less) just hides the footer.
	 */
	private int mEmptyStringResId = -1;
	/**
	 * Limits the initial load to the first onStart, so returning to the screen does not load it
	 * again.
	 */
	private boolean mIsStart;
	
	/**
	 * Page size: a response carrying fewer items than this marks the list as fully loaded.
	 */
	private int mRequestPer = 20;
	
	@Override
	public void clickedNavigationBarLeftButton() {
	}
	
	@Override
	public void clickedNavigationBarRightButton() {
	}
	
	protected void clear() {
	}
	
	protected void execItemClickAction(int position) {
    	
	}
	
	/**
	 * Ends loading and sets mAllLoaded so that scrolling stops requesting. It passes readMore to
	 * the footer cell and shows an error toast for the response code; tappedReadMoreButton later
	 * clears the flags and retries.
	 */
	private void execApiFailureAfterProcess(int responseCode, boolean readMore) {
		mNowLoading = false;
		mAllLoaded = true;
		mListProgressCell.readMore(readMore);
		
		AppUtils.showErrorToast(responseCode, null, getApplicationContext());
	}
	
	/**
	 * count is the number of items parsed from the response. With the default of 20 per page, a
	 * count of 20 keeps paging open and 7 sets mAllLoaded.
	 */
	private void execApiSuccessAfterProcess(int count) {
		
		mNowLoading = false;
		
		if (count < mRequestPer) {
			mAllLoaded = true;
		}
    	
    	if (getCount() == 0 && mEmptyStringResId > 0) {
    		mListProgressCell.showText(mEmptyStringResId);
    	}
    	else {
    		mListProgressCell.hide();
    	}
	}
	
	protected void execFirstOnStart() {
	}
	
	protected int execReadMoreItemsSuccessCallback(JSONObject json) throws JSONException {
		return 0;
	}
	
	protected int execReadMoreItemsSuccessCallback(InputStream is) throws IOException, JsonFormatException {
		return 0;
	}
	
	protected int execRefreshItemsSuccessCallback(JSONObject json) throws JSONException {
		return 0;
	}
	
	protected int execRefreshItemsSuccessCallback(InputStream is) throws IOException, JsonFormatException {
		return 0;
	}
	
	/**
	 * Item count used for the empty text and to decide whether a page failure is reported; this
	 * base version returns 0.
	 */
	protected int getCount() {
		return 0;
	}
	
	protected FlatNavigationBar getHeaderView() {
		return mHeader;
	}
	
	protected PullToRefreshListView getPullToRefreshListView() {
		return mListView;
	}
	
	protected int getRequestPer() {
		return mRequestPer;
	}
	
	 /**
	  * Completes the pull-to-refresh animation 200 ms later, through a Handler on the calling
	  * thread's looper. The null check covers a list that is not yet set.
	  */
	 private void hideRefreshView() {
	        
		 	Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	 
	          @Override
	          public void run() {
	        	  
	        	 if(mListView != null){
	        		 mListView.onRefreshComplete();
	        	 }
	        	          	  
	          }
	        }, 200);
	 }
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.simple_list_activity);
		
		mHeader = (FlatNavigationBar) findViewById(R.id.simple_list_activity_header);
    	mHeader.setOnChangedNavigationBarListener(this);

		mListView = (PullToRefreshListView) findViewById(R.id.simple_list_activity_list);
        // The pull-to-refresh header shifts positions by one: a tap at position 3 reaches
        // execItemClickAction as 2, and position 0 is ignored.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            	// headerViewを除いた位置を渡す
            	if(position != 0) {
            		execItemClickAction(position-1);
            	}
            }
        });
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling down passes needProgressCell false, so the footer is not switched to its
				// loading state.
				requestRefreshItems(false);
			}
		});
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				requestItems();
			}
		});
		
		mListProgressCell = new ListProgressCell(this);
		mListProgressCell.setOnListProgressCellListener(this);
		
		ListView listView = mListView.getRefreshableView();
		// Added as a non-selectable footer, so the list does not treat the progress cell as an
		// item.
		listView.addFooterView(mListProgressCell, null, false);
		listView.setFooterDividersEnabled(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (!mIsStart) {
			execFirstOnStart();
			requestItems();
			mIsStart = true;
		}
	}
	
	protected String readMoreUrl() {
		return null;
	}
	
	protected String refreshUrl() {
		return null;
	}
	
	/**
	 * Requests the next page unless a request is running or everything has loaded. A null
	 * readMoreUrl leaves both flags untouched. AQuery finds the callback by its method name
	 * through reflection, so the callback methods must stay public and keep their names.
	 */
	protected void requestItems() {
		if (mNowLoading || mAllLoaded) return;
		
		String url = readMoreUrl();
		if (url != null) {
			mNowLoading = true;
			mListProgressCell.loading();
			
			if (mApiType == API_TYPE_STREAM) {
		    	new AQuery(this).ajax(url, InputStream.class, this, "requestItemsCallbackForStream");
		    }
		    else {
		    	new AQuery(this).ajax(url, JSONObject.class, this, "requestItemsCallbackForJson");
		    }
		}
	}
	
	/**
	 * Handles a page response. A 200 with a body passes the parsed count to
	 * execApiSuccessAfterProcess. On a JSON error or a failed request, the failure path runs only
	 * while the list is empty; otherwise mAllLoaded stays false, and since mNowLoading is already
	 * cleared, the next scroll retries.
	 */
	public void requestItemsCallbackForJson(String url, JSONObject json, AjaxStatus status) {
		
		hideRefreshView();
		
		mNowLoading = false;
	    
	    int responseCode = status.getCode();
	    
	    if (responseCode == 200 && json != null) {
	    	try {
	    		execApiSuccessAfterProcess(execReadMoreItemsSuccessCallback(json));
			}
	    	catch (JSONException e) {
	    		// 結果なしAPIの場合
	    		if (getCount() == 0) {
	    			execApiFailureAfterProcess(responseCode, true);
	    		}
			}
	    }
	    // API失敗
	    else {
	    	if (getCount() == 0) {
	    		execApiFailureAfterProcess(responseCode, true);
	    	}
	    }
	}
	
	/**
	 * Same flow as the JSON callback, except that stream parsing errors are only printed, with no
	 * change to mAllLoaded or the footer.
	 */
	public void requestItemsCallbackForStream(String url, InputStream is, AjaxStatus status) {
		
		hideRefreshView();
		
		mNowLoading = false;
	    
	    int responseCode = status.getCode();
	    
	    if (responseCode == 200 && is != null) {
	    	try {
	    		execApiSuccessAfterProcess(execReadMoreItemsSuccessCallback(is));
			}
			catch (IOException e) {
				// ignore?
				e.printStackTrace();
			}
			catch (JsonFormatException e) {
				// ignore?
				e.printStackTrace();
			}
	    }
	    // API失敗
	    else {
	    	if (getCount() == 0) {
	    		execApiFailureAfterProcess(responseCode, true);
	    	}
	    }
	}
	
	/**
	 * If a load is running, or there is no refresh URL, only the pull indicator is hidden.
	 * Otherwise mAllLoaded is cleared so paging resumes after the refresh.
	 */
	protected void requestRefreshItems(boolean needProgressCell) {
		
		if (mNowLoading) {
			hideRefreshView();
			return;
		}
		
		String url = refreshUrl();
		if (url != null) {
			clear();
		} else {
			hideRefreshView();
			return;
		}
		
		mAllLoaded = false;
		mNowLoading = true;
		if (needProgressCell) {
			mListProgressCell.loading();
		}
		
		// For streamed refreshes, the footer is hidden as soon as the request is issued.
		if (mApiType == API_TYPE_STREAM) {
			new AQuery(this).ajax(url, InputStream.class, this, "requestRefreshItemsCallbackForStream");
			mListProgressCell.hide();
	    }
	    else {
	    	new AQuery(this).ajax(url, JSONObject.class, this, "requestRefreshItemsCallbackForJson");
	    }
	}
	
	/**
	 * Unlike page loads, any refresh failure or JSON error runs the failure path, whatever the
	 * item count.
	 */
	public void requestRefreshItemsCallbackForJson(String url, JSONObject json, AjaxStatus status) {
		
		hideRefreshView();
		
		mNowLoading = false;
	    
	    int responseCode =status.getCode();
	    
	    if (responseCode == 200 && json != null) {
	    	try {
				execApiSuccessAfterProcess(execRefreshItemsSuccessCallback(json));
			}
			catch (JSONException e) {
				e.printStackTrace();
				execApiFailureAfterProcess(responseCode, true);
			}
	    }
	    else {
	    	execApiFailureAfterProcess(responseCode, true);
	    }
	}
	
	/**
	 * An IOException runs the failure path; a JsonFormatException is only printed.
	 */
	public void requestRefreshItemsCallbackForStream(String url, InputStream is, AjaxStatus status) {
		
		hideRefreshView();
		
		mNowLoading = false;
	    
	    int responseCode =status.getCode();
	    
	    if (responseCode == 200 && is != null) {
	    	try {
	    		execApiSuccessAfterProcess(execRefreshItemsSuccessCallback(is));
			}
			catch (IOException e) {
				e.printStackTrace();
				execApiFailureAfterProcess(responseCode, true);
			}
			catch (JsonFormatException e) {
				e.printStackTrace();
			}
	    }
	    else {
	    	execApiFailureAfterProcess(responseCode, true);
	    }
	}

	/**
	 * Requests read mApiType when they start, so set it before the first load in onStart.
	 */
	protected void setApiType(int apiType) {
		mApiType = apiType;
	}
	
	protected void setEmptyText(int resId) {
		mEmptyStringResId = resId;
	}
	
	protected void setRequestPer(int count) {
		mRequestPer = count;
	}
	
	/**
	 * Clears both flags so that requestItems runs again even after a failure marked the list as
	 * fully loaded.
	 */
	@Override
	public void tappedReadMoreButton() {
		mAllLoaded = false;
		mNowLoading = false;
		requestItems();
	}
}
