/*
 * Shows a popup listing the user's own notebooks, either to publish one or to share one with a
 * friend. A caller first runs requestContentsForPublish or requestContentsForShare, which set the
 * adapter's mode and title, put the progress view into loading and fetch the list through AQuery.
 * requestContentsCallback then fills the adapter and attaches it to the list. A row tap reaches
 * clickContent through the adapter and branches on the same mode: publish opens
 * NotebookFormActivity, and share marks the row loading, while requestShareContentCallback
 * broadcasts the shared content and flags the row. The reload button reuses the stored mode and
 * friend id.
 */
package com.bririlia.daniubiji.maintab;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.Notebook;
import com.bririlia.daniubiji.model.NotebookList;
import com.bririlia.daniubiji.model.NotebookListParser;
import com.bririlia.daniubiji.ui.ContainerPopupWindow;
import com.bririlia.daniubiji.ui.FullProgressView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentSelectPopupWindow extends ContainerPopupWindow implements
		View.OnClickListener, FullProgressView.OnFullProgressViewListener {

	private static final String TAG = "ContentSelectPopupWindow";

	private View mMainView = null;
	
	/*
 	 * 活动的课程数据列表
 	 */
	ContentSelectPopupAdapter mAdapter;
	
	private FullProgressView mProgressView;
	
	/*
	 * 分享对象的好友ID
	 */
	private Integer mFriendId;
	private Activity mParentActivity;
	
	public ContentSelectPopupWindow(View parent, Activity parentActivity) {
		super(parent);

		Log.d(TAG, "ContentSelectPopupWindow:");
		mParentActivity = parentActivity;
		// setupView runs inside the constructor, so the adapter and progress view exist before any
		// request method can be called.
		setupView();
	}

	final void clickContent(int position) {
		// Called from the adapter's row listener. The mode set by the last request picks the
		// branch, and any other mode value does nothing.
		if(mAdapter.getType() == ContentSelectPopupAdapter.TYPE_SHARE){
			clickContentForShare(position);
		}else if(mAdapter.getType() == ContentSelectPopupAdapter.TYPE_PUBLISH){
			clickContentForPublish(position);
		}
	}
	
	/**
	 * Items already public, or with no page, stop here with a warning and no form is opened.
	 */
	private void clickContentForPublish(int position){
		// Checks run in order: public, then empty page, then content id. Only the last path
		// dismisses the popup; both warnings leave it open.
		if(mAdapter.isPublic(position)){
			//已经发布过
			String message = AppUtils.getStringByName("content_select_popup_already_published_warning", mParent.getContext());
			Toast.makeText(mParent.getContext().getApplicationContext(),message , Toast.LENGTH_LONG).show();
		}else{
			//没有发布过 这里要判断页数
			if(mAdapter.isEmptyPage(position)){
				String message = AppUtils.getStringByName("content_select_popup_no_page_warning", mParent.getContext());
				Toast.makeText(mParent.getContext().getApplicationContext(),message, Toast.LENGTH_LONG).show();
				return;
			}
			Integer cid = mAdapter.getContentId(position);
			if(cid != null){
				Intent intent = new Intent(mParentActivity,
		                NotebookFormActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("content_id", cid.intValue());
				intent.putExtra("start_publish", true);
				mParentActivity.startActivity(intent);
				dismiss();
			}
		}
	}
	
	private void clickContentForShare(int position){
		Notebook item = (Notebook) mAdapter.getItem(position);
		// Nothing is sent until requestContentsForShare has set a friend id. Items whose shared
		// flag is TRUE are skipped, while a null flag counts as not shared.
		if (mFriendId != null && !Boolean.TRUE.equals(item.shared)) {
			requestShareContent(item.id, mFriendId, position);
		}
	}
	
	private void setPopupTitle(int actionType){
		// A mode other than the two constants leaves the title unchanged.
		TextView titleView = (TextView) mMainView.findViewById(R.id.popup_header_title);
		if(actionType == ContentSelectPopupAdapter.TYPE_PUBLISH){
			titleView.setText(AppUtils.getStringByName("explore_tab_publish_title", mParent.getContext()));
		}
		if(actionType == ContentSelectPopupAdapter.TYPE_SHARE){
			titleView.setText(AppUtils.getStringByName("content_select_popup_type_share_title", mParent.getContext()));
		}
	}
	
	
	// implements View.OnClickListener

	@Override
	public void onClick(View v) {
		// Only the header close button is wired to this listener in setupView; other ids fall
		// through.
		switch (v.getId()) {
		case R.id.popup_header_close_button:
			dismiss();
			break;
		default:
			break;
		}
	}

	 // コンテンツ一覧取得のレスポンスハンドラ
    public void requestContentsCallback(String url, InputStream is, AjaxStatus status) {
 
        // Progress state 1 is set before every list request. A 200 response with a stream moves
        // it on to 0, any other to 2, which offers the reload button.
        if(status.getCode() == 200 && is != null) { 
            
            {
                NotebookList notebookList = NotebookListParser.parseNotebookList(is);
                // A null parse result adds nothing, but the adapter is still attached and the
                // progress view cleared, so the popup shows an empty list rather than the reload
                // button.
                if(notebookList != null){
                	List<Notebook> list = (List<Notebook>)notebookList.getNotebooks();
                	mAdapter.addData(list);
                }
                
                ListView listView = (ListView) mMainView.findViewById(R.id.content_select_popup_listview);
                listView.setAdapter(mAdapter);
                mProgressView.setState(FullProgressView.STATE_NONE);
                
            }
        } else {
            mProgressView.setState(FullProgressView.STATE_RELOAD);
            AppUtils.showErrorToast(status.getCode(), null, mParent.getContext().getApplicationContext());
        }
    }
	
    public void requestContentsForPublish() {
		mAdapter.setType(ContentSelectPopupAdapter.TYPE_PUBLISH);
		setPopupTitle(ContentSelectPopupAdapter.TYPE_PUBLISH);
		ApiClient client = ApiClient.getInstance(mParent.getContext().getApplicationContext());
        HashMap<String, String> extra = new HashMap<String, String>();
        // Publish lists come from ApiUrls.publishContentsUrl plus a client-built query. Share
        // lists use the contents endpoint with friend_id added. Both send content_type mine.
        extra.put("content_type", "mine");
		String url = ApiUrls.publishContentsUrl + client.buildQueryUrl(mParent.getContext().getApplicationContext(),
				extra);
		mProgressView.setState(FullProgressView.STATE_LOADING);
		// AQuery finds requestContentsCallback by name and calls it with (String, InputStream,
		// AjaxStatus), so that method must stay public with this signature.
		new AQuery(mParent).ajax(url, InputStream.class, this, "requestContentsCallback"); 
	}
	
    public void requestContentsForShare(int friendId) {

        // Stored before the request so that later taps and tappedReloadButton use this friend.
        mFriendId = friendId;
		mAdapter.setType(ContentSelectPopupAdapter.TYPE_SHARE);
		setPopupTitle(ContentSelectPopupAdapter.TYPE_SHARE);
		ApiClient client = ApiClient.getInstance(mParent.getContext().getApplicationContext());
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("content_type", "mine");
        extra.put("friend_id", String.valueOf(friendId));
		String url = client.buildApiUrlWithParams("contents", extra);
		mProgressView.setState(FullProgressView.STATE_LOADING);
		new AQuery(mParent).ajax(url, InputStream.class, this, "requestContentsCallback");
	}

    public void requestShareContent(int contentId, int friendId, int position) {
        ApiClient client = ApiClient.getInstance(mParent.getContext().getApplicationContext());
        // Builds POST parameters carrying the friend id and the share path for this content, then
        // switches the row to its loading state, which also redraws the list.
        Map<String, String> params = client.buildParams("POST");
        params.put("friend_id", String.valueOf(friendId));
        client.getApiUrl("contents/" + String.valueOf(contentId) + "/share");
        mAdapter.showLoadingIndicator(position);
    }

    public void requestShareContentCallback(String url, JSONObject response, AjaxStatus status, int position) {
        // A non-200 status or an empty body clears the row's spinner and shows an error toast
        // keyed by the status code.
        if (status.getCode() != 200 || response == null) {
        	mAdapter.hideLoadingIndicator(position);
        	AppUtils.showErrorToast(status.getCode(), null, mParent.getContext().getApplicationContext());
        	return;
        }

        try {
        	if(response.optInt("error_code") == 1 && response.optString("message") != null){
        		Toast.makeText(mParentActivity, response.optString("message"), Toast.LENGTH_LONG).show();
        	}else{
        		// Success without a content object only clears the spinner. With one, id, name and
        		// cover_url are read with throwing getters, so a missing key ends in the catch
        		// below.
        		if (response.has("content")) {
                    JSONObject content = response.optJSONObject("content");

                    Intent intent = new Intent("ARCNotificationShareContent");
                    intent.putExtra("friend_id", mFriendId);
                    intent.putExtra("content_id", content.getInt("id"));
                    intent.putExtra("name", content.getString("name"));
                    intent.putExtra("cover_url", content.getString("cover_url"));

                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mParent.getContext());
                    manager.sendBroadcast(intent);

                    // The row is marked shared before hideLoadingIndicator redraws it, so the
                    // subtitle and enabled state pick up the change.
                    mAdapter.updateSharedFlg(position, true);
                }
        		mAdapter.hideLoadingIndicator(position);
        	}
		} catch (JSONException e) {
			e.printStackTrace();
			mAdapter.hideLoadingIndicator(position);
			AppUtils.showErrorToast(status.getCode(), null, mParent.getContext().getApplicationContext());
		}
        
    }

    
	@Override
	protected void setupView() {
		// super.setupView comes first because popup_main_area is looked up in the content view it
		// provides.
		super.setupView();

		ViewGroup mainAreaView = (ViewGroup) getContentView().findViewById(
				R.id.popup_main_area);
		LayoutInflater inflater = LayoutInflater.from(mParent.getContext());
		mMainView = inflater
				.inflate(R.layout.content_select_popup, mainAreaView, false);
		mMainView.findViewById(R.id.popup_header_close_button)
				.setOnClickListener(this);
        setMaxViewSize(mMainView);

		mAdapter = new ContentSelectPopupAdapter(this, mParent.getContext());

        mProgressView = (FullProgressView) mMainView.findViewById(R.id.content_select_popup_full_progress_view);
        mProgressView.setOnFullProgressViewListener(this);

		mainAreaView.addView(mMainView);

	}

	@Override
	public void tappedReloadButton() {
		// Reruns the last kind of request; in share mode that request already set mFriendId, so
		// unboxing it finds a value.
		int type = mAdapter.getType();
		if(type == ContentSelectPopupAdapter.TYPE_PUBLISH){
			requestContentsForPublish();
		}else if(type == ContentSelectPopupAdapter.TYPE_SHARE){
			requestContentsForShare(mFriendId);
		}
	}

	
}
