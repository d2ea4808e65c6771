/*
 * Shows a paged, pull-to-refresh list of notebooks with their latest comment or message, built to
 * be extended. Subclasses supply the endpoint through apiUrl, the empty-list text, the click
 * action and a hook run after the first page; here these do nothing or return null. Pages are
 * fetched when the view first becomes visible and again each time the last row scrolls into view,
 * using the adapter's row count as the offset. mNowLoading keeps one request in flight, and
 * mAllLoaded stops paging after a short page. A full refresh clears the list and starts again from
 * offset 0.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.ActivityResponseParser;
import com.bririlia.daniubiji.model.Comment;
import com.bririlia.daniubiji.model.ItemList;
import com.bririlia.daniubiji.model.PageMessage;
import com.bririlia.daniubiji.ui.ListProgressCell;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;

public class ContentsLatestBaseView extends FrameLayout implements ListProgressCell.OnListProgressCellListener {

    /**
     * Sent as per, and also the threshold: a page with fewer rows than this marks the list fully
     * loaded.
     */
    private static final int REQUEST_PER = 20;

    private static final String TAG = "ContentsLatestBaseView";

    private PullToRefreshListView mListView;

    private ContentsLatestMessagesAdapter mAdapter;
    private ListProgressCell mListProgressCell;

    private View mDescriptionView;

    // 是否已经开始显示 ：点击 Tab 并去取数据(包括新取的数据)
    private boolean isStart;

    private boolean mNowLoading;
    private boolean mAllLoaded;
    /**
     * Ids handed over while the view may be hidden; the next hiddenChangedToVisible applies them.
     */
    private JSONArray mNeedBadgeRefreshIds;

    public ContentsLatestBaseView(Context context) {
        super(context);
        initializeView(context);
    }

    public ContentsLatestBaseView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initializeView(context);
    }

    public ContentsLatestBaseView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet);
        initializeView(context);
    }

    private void initializeView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.contents_latest_messages_view, this);

        Log.d(TAG, "ContentsLatestBaseView:");

        Log.d(TAG, "onCreate:");

        mListView = (PullToRefreshListView) findViewById(R.id.contents_latest_messages_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is skipped and the rest are shifted down by one, so showNotebook
                // receives an index counted from the first adapter row.
                if (position != 0) {
                    showNotebook(position - 1);
                }
            }
        });

        mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

                // Fires on every scroll to the end; requestContents ignores calls while a load
                // runs or after the last page.
                requestContents();

            }
        });

        mListView.getRefreshableView().setDivider(
                new ColorDrawable(getResources().getColor(R.color.white_bg)));
        mListView.getRefreshableView().setDividerHeight(1);

        TextView textView = (TextView) (mListView.findViewById(R.id.pull_to_refresh_text));
        if (textView != null) {
            textView.setTextColor(context.getResources().getColor(R.color.white_bg));
        }

        mListProgressCell = new ListProgressCell(context);
        mListProgressCell.setOnListProgressCellListener(this);
        // Passing false as isSelectable keeps the progress footer out of item clicks.
        mListView.getRefreshableView().addFooterView(mListProgressCell, null, false);
        mListView.getRefreshableView().setFooterDividersEnabled(false);

        mAdapter = new ContentsLatestMessagesAdapter(context);
        mListView.setAdapter(mAdapter);
    }

    protected void afterProcessRefreshContents(ItemList list) {}
    protected String apiUrl() {
    	return null;
    }
    public void changeLatestComment(int notebookId, Comment comment) {
        try {
        	String message = comment.message;
            // The message is shortened in place on the caller's Comment object before the adapter
            // stores it.
            comment.message = AppUtils.findText(message, 30);
            
            Integer position = mAdapter.updateLatestComment(notebookId, comment);
            
            // A null position means no row holds this notebook, so nothing changes. Any exception
            // in this block is swallowed without a redraw.
            if (position != null) {
                // 该Item置顶
                mAdapter.changeToFront(position);
                // リストをリロード
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    public void changeLatestMessage(int notebookId, PageMessage pageMessage) {
        try {
        	String message = pageMessage.message;
            pageMessage.message = AppUtils.findText(message, 30);
            
            Integer position = mAdapter.updateLatestMessage(notebookId, pageMessage);
            
            if (position != null) {
                // 该Item置顶
                mAdapter.changeToFront(position);
                // リストをリロード
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    public void clearContentUnreadCount(int contentId) {
        // Redraws only when the adapter reports that a flag was cleared.
        if (mAdapter.clearNewFlg(contentId)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected int descriptionStringResId() {
    	return R.string.user_tab_right_button;
    }

    protected ContentsLatestMessagesAdapter getAdapter() {
        return mAdapter;
    }

    public void hiddenChangedToVisible() {
        // Only the first reveal starts paging; later reveals skip it.
        if (!isStart) {
            requestContents();
            isStart = true;
        }

        if (mNeedBadgeRefreshIds != null) {
            updateUnreadBadges(mNeedBadgeRefreshIds);
            mNeedBadgeRefreshIds = null;
        }

    }

    /**
     * 分页读取Content列表
     * 
     */
    final void requestContents() {
        if (mNowLoading || mAllLoaded || mAdapter == null) {
            return;
        }

        ContentsLatestMessagesAdapter adapter = mAdapter;

        ApiClient client = ApiClient.getInstance(getContext().getApplicationContext());

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("per", String.valueOf(REQUEST_PER));
        // Example: with 40 rows loaded, the next request asks for per=20 and offset=40.
        params.put("offset", String.valueOf(adapter.getCount()));
        String url = client.buildApiUrlWithParams(apiUrl(), params);

        mNowLoading = true;

        mListProgressCell.loading();

		new AQuery(this).ajax(url, InputStream.class, this, "requestContentsCallback");
    }

    // リフレッシュ実行時はリストをクリアして先頭から再取得する
    private void requestRefreshContents(boolean isShowPopup) {
        if (mNowLoading || mAdapter == null) {
            // When a load is already running, the pull-to-refresh header is still completed, so it
            // does not stay in its refreshing state.
            mListView.onRefreshComplete();
            return;
        }

        mListProgressCell.hide();

        ContentsLatestMessagesAdapter adapter = mAdapter;

        ApiClient client = ApiClient.getInstance(getContext().getApplicationContext());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("per", String.valueOf(REQUEST_PER));
        params.put("offset", "0");
        String url = client.buildApiUrlWithParams(apiUrl(), params);

        // The list is emptied before the request, so the callback sees a count of 0, treats the
        // reply as the first page and runs afterProcessRefreshContents.
        adapter.clear();
        adapter.notifyDataSetChanged();

        mAllLoaded = false;
        mNowLoading = true;
        
        if (isShowPopup) {
            mListProgressCell.loading();
        }

        new AQuery(this).ajax(url, InputStream.class, this, "requestRefreshContentsCallback");
    }

    private void setDescriptionView(Boolean flag) {
        // Inflated once and added as a second footer after the progress cell; later calls only
        // toggle its visibility.
        if (mDescriptionView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDescriptionView = inflater.inflate(R.layout.contents_latest_messages_description,
                    mListView.getRefreshableView(), false);
            TextView textView = (TextView) mDescriptionView.findViewById(R.id.contents_latest_messages_title);
            textView.setText(getResources().getString(descriptionStringResId()));
            mListView.getRefreshableView().addFooterView(mDescriptionView, null, false);
        }

        if (flag) {
            mDescriptionView.setVisibility(View.VISIBLE);
        } else {
            mDescriptionView.setVisibility(View.GONE);
        }
    }

    protected void showNotebook(int position){
    }
    
    private void updateUnreadBadges(JSONArray ids) {
        // The ids are not read. Badges are refreshed by reloading the whole list from offset 0,
        // with the footer spinner shown.
        requestRefreshContents(true);
    }

     // json Files response handler
    public void requestContentsCallback(String url, InputStream is, AjaxStatus status) {
        // Both are released first, so the loading guard and the footer clear on success and on
        // failure alike.
        mNowLoading = false;
        mListProgressCell.hide();
        ItemList list = null;
        try {
            list = ItemList.parse(ActivityResponseParser.readStreamToString(is));
        } catch (Exception e) {
            // no reply or not the items object: offer a reload
            mListProgressCell.readMore(true);
            AppUtils.showErrorToast(status.getCode(), null, getContext().getApplicationContext());
            return;
        }
        // Captured before adding, so it is true only when the list was empty, as on the first load
        // or after a refresh.
        boolean firstPage = mAdapter.getCount() == 0;
        mAdapter.addData(mAdapter.getCount(), list.getItems());
        // Example: a page of 20 items keeps paging on; a page of 7 marks the end, so later
        // scroll-end calls are ignored.
        mAllLoaded = list.getItems().size() < REQUEST_PER;
        setDescriptionView(mAdapter.getCount() == 0);
        mAdapter.notifyDataSetChanged();
        // the first page holds the notebooks with unread items, as the server counts them
        if (firstPage) {
            afterProcessRefreshContents(list);
        }
    }
	
    // json Files response handler
    public void requestRefreshContentsCallback(String url, InputStream is, AjaxStatus status) {
        // Ends the pull-to-refresh animation, then handles the reply exactly like a page load.
        mListView.onRefreshComplete();
        requestContentsCallback(url, is, status);
    }

    public void setNeedBadgeRefreshIds(boolean needRefreshList, JSONArray contentIds) {
        mNeedBadgeRefreshIds = contentIds;
    }

    @Override
	public void tappedReadMoreButton() {
		// Clears both guards so a retry is sent even after the list was marked complete.
		mAllLoaded = false;
    	mNowLoading = false;
		requestContents();
	}
}
