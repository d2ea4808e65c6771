/*
 * Shows one notebook, chosen by the "content_id" extra, as a swipeable pager with a header, a tab
 * bar and four workspaces: pages, tags, comments and messages. onCreate wires the views and sends
 * one page-info request. requestPagesCallback then applies the author, group, public, like and
 * edit flags and passes the page list to changedPagesData, which fills the shared NotebookManager
 * and resets the pager. Pager position 0 is the first view, positions 1 to size() hold the pages
 * and size()+1 is the action view, so page-list positions are shifted by one throughout. Broadcast
 * receivers keep the screen in step with uploads, push messages, edits and deletions, and finish
 * reports the unread-message state back by broadcast.
 */
package com.bririlia.daniubiji.notebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.api.DrawableItem;
import com.bririlia.daniubiji.album.PhotoAlbumActivity;
import com.bririlia.daniubiji.model.ActivityResponseParser;
import com.bririlia.daniubiji.model.ContentPage;
import com.bririlia.daniubiji.model.ContentResponse;
import com.bririlia.daniubiji.model.ContentResponseParser;
import com.bririlia.daniubiji.model.ContentResult;
import com.bririlia.daniubiji.model.ContentResultParser;
import com.bririlia.daniubiji.model.EmptyJsonModel;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.model.NotebookDetailParser;
import com.bririlia.daniubiji.model.PageMessage;
import com.bririlia.daniubiji.camera.CameraActivity;
import com.bririlia.daniubiji.camera.PageUploadLauncher;
import com.bririlia.daniubiji.maintab.NotebookFormActivity;
import com.bririlia.daniubiji.maintab.SearchPublicActivity;
import com.bririlia.daniubiji.notebook.listener.OnChangedMessageControllerViewListener;
import com.bririlia.daniubiji.notebook.listener.OnChangedNotebookActionViewListener;
import com.bririlia.daniubiji.notebook.listener.OnChangedNotebookFirstViewListener;
import com.bririlia.daniubiji.notebook.listener.OnChangedStickersImageViewListener;
import com.bririlia.daniubiji.notebook.listener.PageRemoveCallback;
import com.bririlia.daniubiji.notebook.listener.PageSortCallback;
import com.bririlia.daniubiji.notebook.view.NotebookCommentControllerView;
import com.bririlia.daniubiji.notebook.view.NotebookMessageControllerView;
import com.bririlia.daniubiji.notebook.view.NotebookPageControllerView;
import com.bririlia.daniubiji.notebook.view.NotebookTagControllerView;
import com.bririlia.daniubiji.notebook.view.StickersImageView;
import com.bririlia.daniubiji.notebook.view.StickersImageViewPager;
import com.bririlia.daniubiji.notebook.view.ViolationReportFormActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.vvakame.util.jsonpullparser.JsonFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotebookViewerActivity extends
		BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, 
		OnChangedMessageControllerViewListener, 
        OnChangedNotebookActionViewListener, 
        OnChangedNotebookFirstViewListener, 
        OnChangedStickersImageViewListener, 
        NotebookCommentControllerView.OnChangedCommentControllerViewListener, 
        NotebookPageControllerView.OnChangedPageControllerViewListener, 
        NotebookTagControllerView.OnTagControllerViewListener
{
	
	
	private static final String TAG = "NotebookViewerActivity";
	
	//---------- members start ----------//
	AQuery mAq;
	
	private boolean mIsStickerMode;
	
	/**
	 * Notebook id read from the "content_id" extra, or -1 when the extra is missing. It goes into
	 * every request, every broadcast filter check and every intent this screen launches.
	 */
	int mContentId;
	/**
	 * Set from the reply's authorFlg. While true, the like button stays hidden and requestPostLike
	 * sends nothing.
	 */
	private boolean mIsAuthor;
	private boolean mIsGroupAccess;
	private boolean mIsPublic;
	
	boolean mIsLike;
	private boolean mEditPermission;
	
	/**
	 * Unread count from the first page-info reply. finish compares it with the badge to decide
	 * whether to ask for the unread count to be cleared.
	 */
	private int mFirstUnreadMessageCount;
	
	/**
	 * Holds one of "pages", "tags", "comments", "messages" or "stickers". visibleTabBar calls
	 * equals on it, so it must be non-null before the first call.
	 */
	private String mSelectionTabType;
	
	/**
	 * Page list shared with the pager and the page workspace. A list position is the pager
	 * position minus one.
	 */
	private NotebookManager mNotebookManager = new NotebookManager();
	
	/**
	 * Pager position last shown. -1 means none, and updateSelectedThumb then skips clearing an old
	 * thumb.
	 */
	private int mCurrentIndex = -1;
	private Integer mCurrentNewStickerTypeId = null;
	
	// request code
	private static final int RESPONSE_CODE_CAMERA_FOR_COMMENT = 1;
	private static final int RESPONSE_CODE_ALBUM_FOR_COMMENT = 2;
    private static final int RESPONSE_CODE_STICKY_POPUP = 3;

	/**
	 * Each global receiver is created and registered once in setReceiver, where the null check
	 * stops a second registration. onDestroy unregisters it.
	 */
	private UploadedPageReceiver mUploadedPageReceiver;
	private StartPageUploadingReceiver mStartPageUploadingReceiver;
	private PushNotificationReceiver mPushNotificationReceiver;
	
	/**
	 * Whether the header and tab bar are shown. visibleTabBar compares each request with this
	 * value and only overwrites it at its end.
	 */
	private boolean mIsVisibleBar = true;
	
	/********** Observation Methods **********/
	private void changePage(Integer pageIndex, boolean isForce) {

		// Without force, a null or negative index is ignored. With force it falls back to 0, so
		// changePage(null, true) shows the first view.
		if ((pageIndex == null || pageIndex < 0) && ! isForce) { return; }
		
		int index = (pageIndex == null || pageIndex < 0) ? 0 : pageIndex;
		
		StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		
		pager.changePage(index);
		// Releases any swipe hold left over from a sticker gesture, so the newly shown page can be
		// swiped.
		pager.setSwipeHold(false);
		
		// The highlight moves before mCurrentIndex is overwritten, because the old value names the
		// thumb to clear.
		updateSelectedThumb(mCurrentIndex, index);
		mCurrentIndex = index;
		
		// The counter reads mCurrentIndex, so this call must come after the assignment above.
		requireResetPageCounter();
	}

	/**
	 * Writes "position/size" in the header. When size and fullSize differ, fullSize is added in
	 * parentheses: position 3 with size 10 and fullSize 12 reads "3/10(12)". Callers set
	 * mCurrentIndex first.
	 */
	final void requireResetPageCounter() {
		int pageCount = mNotebookManager.size();
		
		TextView titleText = (TextView)findViewById(R.id.notebook_header_page_count);
		if (pageCount == mNotebookManager.fullSize()) {
			titleText.setText(String.valueOf(mCurrentIndex) + "/" + String.valueOf(pageCount));
		}else{
			titleText.setText(String.valueOf(mCurrentIndex) + "/" + String.valueOf(pageCount) + "(" + String.valueOf(mNotebookManager.fullSize()) + ")");
		}
	}

	final void pagerNotifyDataSetChanged() {
		((StickersImageViewPager)findViewById(R.id.notebook_viewer_pager)).notifyDataSetChanged();
	}
	
	/**
	 * Marks one tab selected and shows only its workspace. "stickers" deselects every tab and
	 * hides every workspace. Any other string changes no view but is still stored as the selected
	 * tab.
	 */
	final void setTab(String tabType) {
		if (tabType.equals("pages")) {
			mAq.id(R.id.notebook_tab_pages).getView().setSelected(true);
			mAq.id(R.id.notebook_tab_comments).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_tags).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_messages).getView().setSelected(false);
			
			mAq.id(R.id.notebook_workspace_pages).visible();
			mAq.id(R.id.notebook_workspace_comments).gone();
			mAq.id(R.id.notebook_workspace_tags).gone();
			mAq.id(R.id.notebook_workspace_messages).gone();
		}
		
		if (tabType.equals("tags")) {
			mAq.id(R.id.notebook_tab_pages).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_comments).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_tags).getView().setSelected(true);
			mAq.id(R.id.notebook_tab_messages).getView().setSelected(false);
			
			mAq.id(R.id.notebook_workspace_pages).gone();
			mAq.id(R.id.notebook_workspace_comments).gone();
			mAq.id(R.id.notebook_workspace_tags).visible();
			mAq.id(R.id.notebook_workspace_messages).gone();
		}
		
		if (tabType.equals("comments")) {
			mAq.id(R.id.notebook_tab_pages).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_comments).getView().setSelected(true);
			mAq.id(R.id.notebook_tab_tags).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_messages).getView().setSelected(false);
			
			mAq.id(R.id.notebook_workspace_pages).gone();
			mAq.id(R.id.notebook_workspace_comments).visible();
			mAq.id(R.id.notebook_workspace_tags).gone();
			mAq.id(R.id.notebook_workspace_messages).gone();
		}
		
		if (tabType.equals("messages")) {
			mAq.id(R.id.notebook_tab_pages).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_comments).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_tags).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_messages).getView().setSelected(true);
			
			mAq.id(R.id.notebook_workspace_pages).gone();
			mAq.id(R.id.notebook_workspace_comments).gone();
			mAq.id(R.id.notebook_workspace_tags).gone();
			mAq.id(R.id.notebook_workspace_messages).visible();
		}
		
		if (tabType.equals("stickers")) {
			mAq.id(R.id.notebook_tab_pages).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_comments).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_tags).getView().setSelected(false);
			mAq.id(R.id.notebook_tab_messages).getView().setSelected(false);
			
			mAq.id(R.id.notebook_workspace_pages).gone();
			mAq.id(R.id.notebook_workspace_comments).gone();
			mAq.id(R.id.notebook_workspace_tags).gone();
			mAq.id(R.id.notebook_workspace_messages).gone();
		}
		
		mSelectionTabType = tabType;
	}
	
	/**
	 * The comments tab shows only for public notebooks. The like button shows only when the
	 * notebook is public and the viewer is not the author, and it keeps its state when the
	 * notebook is not public. Both Booleans are unboxed, so callers pass non-null values.
	 */
	final void setIsPublic(Boolean isPublic, Boolean isLike) {
		if (isPublic) {
			mAq.id(R.id.notebook_tab_comments).visible();
			
			if (isPublic && ! mIsAuthor) {
				mAq.id(R.id.notebook_header_like_button).visible();
	            mAq.id(R.id.notebook_header_like_button).getView().setSelected(isLike);
			}else{
				mAq.id(R.id.notebook_header_like_button).gone();
			}
			
		}else{
			mAq.id(R.id.notebook_tab_comments).gone();
		}
		
		mIsPublic = isPublic;
		
		mIsLike = isLike;
	}
	
    
	/**
	 * The messages tab shows only with group access. The field is written only on true, so a false
	 * value leaves mIsGroupAccess as it was.
	 */
	private void setIsGroupAccess(Boolean isGroupAccess) {
		if (isGroupAccess) {
			mAq.id(R.id.notebook_tab_messages).visible();
			mIsGroupAccess = isGroupAccess;
		}else{
			mAq.id(R.id.notebook_tab_messages).gone();
		}
	}
	
	/**
	 * The pages and tags tabs become visible whatever the flag is. The flag is also forwarded to
	 * the message workspace.
	 */
	private void setIsAuthor(Boolean isAuthor) {
		mAq.id(R.id.notebook_tab_pages).visible();
		mAq.id(R.id.notebook_tab_tags).visible();
		
		mIsAuthor = isAuthor;

		NotebookMessageControllerView messageController = (NotebookMessageControllerView)mAq.id(R.id.notebook_workspace_messages).getView();
		messageController.setIsAuthor(isAuthor);
		return;
	}
	
	/**
	 * With edit permission the camera button appears and the like button is hidden.
	 * requestPagesCallback calls this after setIsPublic, so for editors this hiding wins over the
	 * like button setIsPublic may have shown.
	 */
	private void setEditPermission(Boolean isEditPermission) {
		if (isEditPermission) {
			mAq.id(R.id.notebook_header_camera_button).visible();
			mAq.id(R.id.notebook_header_like_button).gone();
			
		}else{
			mAq.id(R.id.notebook_header_camera_button).gone();
		}
		
		mEditPermission = isEditPermission;

		NotebookPageControllerView pc = (NotebookPageControllerView)mAq.id(R.id.notebook_workspace_pages).getView();
		pc.setEditPermission(isEditPermission);
		return;
	}
	
	/**
	 * The three global receivers are created only when missing, so a repeated call does not
	 * register them twice. The three local receivers cover edits, deletion and resent comment
	 * images sent within the app.
	 */
	private void setReceiver() {
		if (mStartPageUploadingReceiver == null) {
			mStartPageUploadingReceiver = new StartPageUploadingReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.bririlia.daniubiji.START_PAGE_UPLOADING");
			registerReceiver(mStartPageUploadingReceiver, filter);
		}
		
		if (mUploadedPageReceiver == null) {
			mUploadedPageReceiver = new UploadedPageReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.bririlia.daniubiji.UPLOADED_PAGE");
			registerReceiver(mUploadedPageReceiver, filter);
		}
		
		if (mPushNotificationReceiver == null) {
			mPushNotificationReceiver = new PushNotificationReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.bririlia.daniubiji.PUSH_NOTIFICATION");
			registerReceiver(mPushNotificationReceiver, filter);
		}
		
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mChangedContentReceiver, new IntentFilter("ARCNotificationChangedContent"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mDeletedContentReceiver, new IntentFilter("ARCNotificationDeletedContent"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mResentCommentImageReceiver, new IntentFilter("ARCNotificationResentCommentImage"));
	}
	
	@Override
	public void requireChangeLikeFromActionView(boolean isLike) {
		mAq.id(R.id.notebook_header_like_button).getButton().setSelected(isLike);
		((StickersImageViewPager)findViewById(R.id.notebook_viewer_pager)).setLike(isLike);
		requestPostLike(isLike);
	}

	@Override
	public void requireShowNotebookFriends() {
		return;
		
	}
	
	/**
	 * Cancels a pending new-sticker placement on every sticker view the pager holds, not only the
	 * visible one, then forgets the chosen type.
	 */
	private void clearNewStickerType() {
		final StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		
		ArrayList<StickersImageView> allStickerImageViews = pager.getAllStickersImageViews();
		
		for (StickersImageView imageViewMain : allStickerImageViews) {
			imageViewMain.clickStickerCancel();
		}
		mCurrentNewStickerTypeId = null;
	}
	
	public void changeNarrowDownPagesWithStickerTypes(HashSet<Integer> stickerTypeIdSet) {
	}
	
	private void showNarrowDownPages(Integer stickerTypeId) {
	}
	
	public void OnSelectedNewSticker(Integer stickerTypeId) {
	}
	
	private void changeMode() {
		final StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);

		if (mIsStickerMode) {
			mIsStickerMode = false;
			pager.setIsStickerMode(false);
			
			fadeIn(findViewById(R.id.notebook_main_controller));
			fadeIn(findViewById(R.id.notebook_header_page_count));
		}else{
			mIsStickerMode = true;
			pager.setIsStickerMode(true);
			
			fadeOut(findViewById(R.id.notebook_main_controller));
			fadeOut(findViewById(R.id.notebook_header_page_count));
			changePage(1, false);
		}
	}
	
	/**
	 * The visibility is set right after the 200 ms alpha animation starts, so the view's final
	 * state does not wait for the animation to end.
	 */
	private void fadeIn(View view) {
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		view.startAnimation(animation);
		view.setVisibility(View.VISIBLE);
	}
	
	private void fadeOut(View view) {
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(200);
		view.startAnimation(animation);
		view.setVisibility(View.GONE);
	}
	
	
	@Override
	public void requireHideHeaderAndWorkSpace() {
		visibleTabBar(false);
	}


	@Override
	public void requireNotifyPageDataSetChanged() {
		pagerNotifyDataSetChanged();
	}
	
	
	@Override
	public void requireShowProfileFromActionView() {
		return;
		
	}
	
	@Override
	public void requestSendImageForComment(int userId, String contentFileName, String thumbFilePath) {
		PageUploadLauncher.clearUploadState(this, userId, contentFileName, thumbFilePath);
	}
	
	/********** Actions Methods **********/
	@Override
	public void onClick(final View v) {
		
		switch (v.getId()) {
		case R.id.notebook_header_left_button:
			finish();
			break;
			
		case R.id.notebook_header_camera_button:
			AppUtils.openCamera(this, mContentId);
			break;
			
		case R.id.notebook_header_like_button:
			requireChangeLikeFromActionView(!mIsLike);
			break;
			
		case R.id.notebook_tab_pages_button:
			setTab("pages");
			break;

		case R.id.notebook_tab_tags_button:
			setTab("tags");
			break;

		case R.id.notebook_tab_comments_button:
			setTab("comments");
			break;
			
		case R.id.notebook_tab_messages_button:
			setTab("messages");
			break;
			
		default:
			break;
		}
	}


    @Override
    public void onNoActionTap() {
        if (mIsVisibleBar) {
            visibleTabBar(false);
        }else{
            visibleTabBar(true);
        }
    }

	@Override
	public void actionViewCloseTapped() {
		finish();
	}

	@Override
	public void actionViewSpaceTapped() {
		if (mIsVisibleBar) {
			visibleTabBar(false);
		}else{
			visibleTabBar(true);
		}
	}

	@Override
	public void firstViewSpaceTapped() {
		if (mIsVisibleBar) {
			visibleTabBar(false);
		}else{
			visibleTabBar(true);
		}
	}

	@Override
	public void changeSwipeHold(boolean isHold) {
		StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		pager.setSwipeHold(isHold);
	}

	
	/********** Sticker Action Methods **********/
	public void onClickStickerShowStickerList() {
	}

	public void onClickStickerCancel() {
		// Cancels placement, shows a toast, then reports footer status 0, which clears the sticker
		// type through requestStickerLayerFooterStatus.
		clearNewStickerType();
		
		Toast.makeText(this, getResources().getString(R.string.sticker_canceled), Toast.LENGTH_SHORT).show();

		requestStickerLayerFooterStatus(0);
	}

	public void onClickStickerGarbage() {
		final StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		View mainView = pager.getPrimaryView();
		// Acts only when the pager's primary view is exactly a StickersImageView. The getClass()
		// comparison also rejects subclasses.
		if (mainView != null && mainView.getClass() == StickersImageView.class) {
			StickersImageView imageViewMain = (StickersImageView)mainView;
			
			imageViewMain.clickStickerGarbage();
		}
		
	}
	
	public void onClickStickerMainAction(EmptyJsonModel sticker) {

		final StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		View mainView = pager.getPrimaryView();
		// Runs the double-tap action for the given sticker on the visible page, using the same
		// exact-class check as onClickStickerGarbage.
		if (mainView != null && mainView.getClass() == StickersImageView.class) {
			StickersImageView imageViewMain = (StickersImageView)mainView;
			
			imageViewMain.execDoubleTappedSticker(sticker);
		}
	}

	@Override
	public void didSelectMessageAtPageId(int pageId) {
		// Shifts a page-list position by one to get a pager position: the page at list position 2
		// is shown at position 3. An unknown page id does nothing.
		Integer pageIndex = mNotebookManager.getPageIndex(pageId);
		if (pageIndex != null) {
			changePage(pageIndex + 1, false);
		}
	}
	
	
	@Override
	public void onSelectPage(int index) {
        // Moves to the page and re-applies the current bar state. A position past size() is the
        // action view, for example 11 in a ten-page notebook, and there the bars are hidden.
        changePage(index, false);
		
		visibleTabBar(mIsVisibleBar);
		if (index > mNotebookManager.size()) {
			visibleTabBar(false);
		}
	}

	
	@Override
	public void editContentTapped() {
		// Type 2 together with the content id opens the notebook form on this notebook.
		Intent intent = new Intent(this, NotebookFormActivity.class);
		intent.putExtra("type", 2);
		intent.putExtra("content_id", mContentId);
		startActivity(intent);
		return;
	}
	
	@Override
	public void requireStartPublishFromActionView() {
		Intent intent = new Intent(this, NotebookFormActivity.class);
		// Same form as editContentTapped, with "start_publish" added.
		intent.putExtra("type", 2);
		intent.putExtra("content_id", mContentId);
		intent.putExtra("start_publish", true);
		startActivity(intent);
	}
	
	@Override
	public void authorTapped() {
		return;
	}

    /**
     * Captured when delete is tapped and read later by requestDeleteContent, once the user
     * confirms.
     */
    private String deleteId = "";
	@Override
	public void deleteContentTapped() {
		StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		JSONObject contentObj = pager.getContentInfo();
        
        deleteId = String.valueOf(mContentId);
		
		AppUtils.showConfirmDialog(this, R.string.confirm, getString(R.string.content_delete, (contentObj != null && contentObj.optString("name") != null) ? contentObj.optString("name") : ""), R.string.delete, R.string.cancel, new Runnable() {
			@Override
			public void run() {
				requestDeleteContent();
			}
		}, null);
		return;
	}
	
	public void requestDeleteContent() {
		
		ApiClient.getInstance(this);
        // The URL is the delete endpoint plus the common query string plus this notebook's id.
        String url = ApiUrls.deleteNotebookUrl + ApiClient.getInstance(this).getCommonQueryUrl(this) + "&contentId=" + deleteId;
		mAq.ajax(url, InputStream.class, this, "requestDeleteContentCallback");
	}
	
	/**
	 * On 200, if the reply holds "contentId", the deletion is broadcast locally.
	 * mDeletedContentReceiver in this same activity receives it and calls finish, so the viewer
	 * closes by way of the broadcast. Any other outcome, including a JSON error, leaves the screen
	 * open with no message.
	 */
	public void requestDeleteContentCallback(String url, InputStream is, AjaxStatus status) {
		if (status.getCode() == 200 && is != null) {
        	String responseString = ActivityResponseParser.readStreamToString(is);
        	try {
        		JSONObject object = new JSONObject(responseString);
        		if (object.has("contentId")) {
        			
        	        //Broadcasts
        	        Intent intent = new Intent("ARCNotificationDeletedContent");
        	        intent.putExtra("content_id", object.optInt("contentId"));
        	        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        		}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        }
	}
	
	@Override
	public void violationReportTapped() {
		// Opens the report form for this notebook.
		Intent intent = new Intent(this, ViolationReportFormActivity.class);
		intent.putExtra("content_id", mContentId);
		startActivity(intent);
		
		return;
	}
	
	@Override
	public void shareContentTappedFromNotebookFirstView() {
		// the share targets are on the action page, after the last page
		onSelectPage(mNotebookManager.size() + 1);
	}
	
	
	@Override
	public void dataChange() {
		pagerNotifyDataSetChanged();
	}
	

	@Override
	public void requireShowNotebookFromActionView(int contentId) {
       Intent intent = new Intent(this, NotebookViewerActivity.class);
       intent.putExtra("content_id", contentId);
       intent.putExtra("selectTab", "pages");
       this.startActivity(intent);
        
        return;
    }
	
	private void visibleTabBar (boolean isVisible) {
		//check Page Mode
		StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		// The header stays only when the bars were shown, are asked to stay shown, and the current
		// position is not the action view. Otherwise the header and tab bar are hidden here.
		if (mIsVisibleBar && isVisible && !pager.isActionViewPage(mCurrentIndex)) {
			mAq.id(R.id.notebook_header).visible();
			mAq.id(R.id.notebook_header_page_count).visible();
			mAq.id(R.id.notebook_tab).visible();
		}else{
			mAq.id(R.id.notebook_header).invisible();
			mAq.id(R.id.notebook_header_page_count).gone();
			mAq.id(R.id.notebook_tab).invisible();
			mAq.id(R.id.notebook_tab).gone();
		}
		
		// A request to show puts the header, counter and tab bar back whatever the block above
		// decided, then shows only the selected tab's workspace.
		if (isVisible) {
			mAq.id(R.id.notebook_header).visible();
			mAq.id(R.id.notebook_header_page_count).visible();
			mAq.id(R.id.notebook_tab).visible();

			// show tab contents
			if (mSelectionTabType.equals("pages")) {
				mAq.id(R.id.notebook_workspace_pages).visible();
				mAq.id(R.id.notebook_workspace_comments).gone();
				mAq.id(R.id.notebook_workspace_tags).gone();
				mAq.id(R.id.notebook_workspace_messages).gone();
			}
			
			if (mSelectionTabType.equals("comments")) {
				mAq.id(R.id.notebook_workspace_pages).gone();
				mAq.id(R.id.notebook_workspace_comments).visible();
				mAq.id(R.id.notebook_workspace_tags).gone();
				mAq.id(R.id.notebook_workspace_messages).gone();
			}
			
			if (mSelectionTabType.equals("tags")) {
				mAq.id(R.id.notebook_workspace_pages).gone();
				mAq.id(R.id.notebook_workspace_comments).gone();
				mAq.id(R.id.notebook_workspace_tags).visible();
				mAq.id(R.id.notebook_workspace_messages).gone();
			}
			
			if (mSelectionTabType.equals("messages")) {
				mAq.id(R.id.notebook_workspace_pages).gone();
				mAq.id(R.id.notebook_workspace_comments).gone();
				mAq.id(R.id.notebook_workspace_tags).gone();
				mAq.id(R.id.notebook_workspace_messages).visible();
			}
			
			if (mSelectionTabType.equals("stickers")) {
				mAq.id(R.id.notebook_workspace_pages).gone();
				mAq.id(R.id.notebook_workspace_comments).gone();
				mAq.id(R.id.notebook_workspace_tags).gone();
				mAq.id(R.id.notebook_workspace_messages).gone();
			}
			
		}else{
			// Hiding also closes the keyboard of each workspace that takes text, so no keyboard
			// stays up over a hidden workspace.
			mAq.id(R.id.notebook_header_page_count).invisible();
			
			mAq.id(R.id.notebook_workspace_pages).gone();
			mAq.id(R.id.notebook_workspace_comments).gone();
			mAq.id(R.id.notebook_workspace_tags).gone();
			mAq.id(R.id.notebook_workspace_messages).gone();
			
			NotebookCommentControllerView cc = (NotebookCommentControllerView)findViewById(R.id.notebook_workspace_comments);
			cc.hideKeyboard();
			
			NotebookTagControllerView tc = (NotebookTagControllerView)findViewById(R.id.notebook_workspace_tags);
			tc.hideKeyboard();
			
			NotebookMessageControllerView msg = (NotebookMessageControllerView)findViewById(R.id.notebook_workspace_messages);
			msg.hideKeyboard();
		}
		
		// When the bars go from shown to hidden, the header and tab bar end invisible and keep
		// their layout space.
		if (mIsVisibleBar && !isVisible) {
			mAq.id(R.id.notebook_header).invisible();
			mAq.id(R.id.notebook_workspace_pages).gone();
			mAq.id(R.id.notebook_workspace_comments).gone();
			mAq.id(R.id.notebook_workspace_tags).gone();
			mAq.id(R.id.notebook_workspace_messages).gone();
			mAq.id(R.id.notebook_tab).invisible();
			mAq.id(R.id.notebook_tab).invisible();
			
			NotebookCommentControllerView cc = (NotebookCommentControllerView)findViewById(R.id.notebook_workspace_comments);
			cc.hideKeyboard();
			
			NotebookTagControllerView tc = (NotebookTagControllerView)findViewById(R.id.notebook_workspace_tags);
			tc.hideKeyboard();
			
			NotebookMessageControllerView msg = (NotebookMessageControllerView)findViewById(R.id.notebook_workspace_messages);
			msg.hideKeyboard();
		}
		
		// Stored last, so every check above compares the request with the previous state.
		mIsVisibleBar = isVisible;
	}

	
    boolean mIsKeyboardOpened;
    /**
     * Hides the tab bar while the keyboard is open and the bars are shown. In every other case it
     * sets the tab bar visible, whatever mIsVisibleBar holds.
     */
    public void changeKeyboardState(boolean isOpened) {
        
    	View tabView = mAq.id(R.id.notebook_tab).getView();
    			
        if (mIsVisibleBar && isOpened) {
        	// close tab
        	tabView.setVisibility(View.GONE);
        }else{
        	tabView.setVisibility(View.VISIBLE);
        }
    }
	
	private void setCommentCount(int count) {
        // The label is built from R.string.comment with the count inserted.
        Button btn = mAq.id(R.id.notebook_tab_comments_button).getButton();
        btn.setText(getString(R.string.comment, String.valueOf(count)));
	}
	
	
	//---------- methods start ----------//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notebook_viewer);
		
		Log.d(TAG, "onCreate:");
		
		Intent intent = getIntent();
		// Without an intent there is no notebook id, so the screen reports the error and closes.
		if (intent == null) {
			errorOnCreate();
			finish();
			return;
		}
		
		mContentId = intent.getIntExtra("content_id", -1);
		// The manager is initialised before the page controller and the pager receive it below.
		mNotebookManager.init(this, mContentId);
		
		mAq = new AQuery(this);
		
		// Set before visibleTabBar, which calls equals on this field.
		mSelectionTabType = "pages";
		visibleTabBar(mIsVisibleBar);
		// "pages" is applied first. A requested "selectTab" is only stored here and is applied
		// when requestPagesCallback calls setTab, after it knows whether comments are allowed.
		setTab(mSelectionTabType);
		
		if (intent.getStringExtra("selectTab") != null) {
			mSelectionTabType = intent.getStringExtra("selectTab");
		}
		
		mAq.id(R.id.notebook_header_left_button).clicked(this, "onClick");
		// The camera and like buttons start gone, and the tabs start invisible, until the reply
		// supplies the flags.
		mAq.id(R.id.notebook_header_camera_button).gone().clicked(this, "onClick");
		mAq.id(R.id.notebook_header_like_button).gone().clicked(this, "onClick");
		
		// The fields still hold false here, so the message workspace and page controller start
		// without author or edit rights.
		setIsAuthor(mIsAuthor);
		setEditPermission(mEditPermission);
		
		mAq.id(R.id.notebook_tab_pages).invisible().id(R.id.notebook_tab_pages_button).clicked(this, "onClick");
		mAq.id(R.id.notebook_tab_comments).invisible().id(R.id.notebook_tab_comments_button).clicked(this, "onClick");
		mAq.id(R.id.notebook_tab_tags).invisible().id(R.id.notebook_tab_tags_button).clicked(this, "onClick");
		mAq.id(R.id.notebook_tab_messages).invisible().id(R.id.notebook_tab_messages_button).clicked(this, "onClick");
		
		NotebookPageControllerView pageController = (NotebookPageControllerView)findViewById(R.id.notebook_workspace_pages);
		pageController.setOnChangedPageControllerViewListener(this);
		pageController.init(mNotebookManager, mEditPermission);
		
		// Shows progress in the page workspace and sends the page-info request.
		// requestPagesCallback handles the reply.
		requestPages();
		
		NotebookMessageControllerView messageController = (NotebookMessageControllerView)findViewById(R.id.notebook_workspace_messages);
		messageController.setOnChangedMessageControllerViewListener(this);
		messageController.init(mContentId, mIsAuthor);
		
		StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		// The pager shares the manager and uses this activity as listener for its sticker, action
		// and first views.
		pager.init(this, mNotebookManager, this, this, this);
		pager.setOnPageChangeListener(this);
		
		setReceiver();
		
		try {
			final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
			// Runs on every layout pass, so the tab bar follows the keyboard. For example, a
			// 1920-pixel root over a 1100-pixel content area is a gap of 820, above the 120
			// threshold.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// a large gap between the root and content heights means the soft keyboard is shown
					if (rootView.getRootView().getHeight() - rootView.getHeight() > 120) {
						changeKeyboardState(true);
						mIsKeyboardOpened = true;
					}else{
						mIsKeyboardOpened = false;
						changeKeyboardState(false);
					}
				}
			});
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onDestroy() {
		// Each global receiver is unregistered only when it exists, matching the registration in
		// setReceiver.
		if (mStartPageUploadingReceiver != null) {
			unregisterReceiver(mStartPageUploadingReceiver);
		}
		if (mUploadedPageReceiver != null) {
			unregisterReceiver(mUploadedPageReceiver);
		}
		if (mPushNotificationReceiver != null) {
			unregisterReceiver(mPushNotificationReceiver);
		}
		
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mChangedContentReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mDeletedContentReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mResentCommentImageReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((NotebookMessageControllerView)findViewById(R.id.notebook_workspace_messages)).execOnResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Registers again when any global receiver reference is missing. setReceiver skips the
		// ones already present.
		if (mStartPageUploadingReceiver == null || mUploadedPageReceiver == null || mPushNotificationReceiver == null) {
			setReceiver();
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		// When the pager's item differs from the recorded position, the keyboard is closed and the
		// bars are hidden.
		if (mCurrentIndex != pager.getCurrentItem()) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			View currentFocus = getCurrentFocus();
			if (currentFocus != null) {
				imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			
			if (mIsVisibleBar) {
				visibleTabBar(false);
			}
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		// Clears any sticker selection on all pager views, moves the thumb highlight, and records
		// the position before the counter reads it.
		pager.unselectStickerWithAllView();
		
		updateSelectedThumb(mCurrentIndex, position);
		mCurrentIndex = position;
		
		requireResetPageCounter();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera returns one file path. The album returns MediaStore ids and a single angle
		// that applies to all of them.
		NotebookCommentControllerView cc = (NotebookCommentControllerView)findViewById(R.id.notebook_workspace_comments);
		if (resultCode == RESULT_OK && requestCode == RESPONSE_CODE_CAMERA_FOR_COMMENT) {
			cc.addNewAttachedFile(data.getStringExtra("filePath"));
		}
		if (resultCode == RESULT_OK && requestCode == RESPONSE_CODE_ALBUM_FOR_COMMENT) {
			int angle = data.getIntExtra("angle", 0);
			for (long fileId : data.getLongArrayExtra("file_ids")) {
				// Each id becomes a MediaStore external image URI and is loaded at a requested 990
				// by 990. Images that fail to load are skipped.
				Bitmap bitmap = AppUtils.loadScaledBitmap(this, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(fileId)), 990, 990);
				if (bitmap != null) {
					// turned by the angle chosen in the album, as its page uploads are
					if (angle != 0) {
						Matrix m = new Matrix();
						m.setRotate(angle);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
					}
					cc.addAttachedFile(bitmap);
				}
			}
		}
	}
	
	@Override
	public void requestShowCameraForComment() {
		// Opens a one-shot camera with a square thumbnail of size 120. The result comes back in
		// onActivityResult.
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("type", "oneShot");
		intent.putExtra("thumbType", "square");
		intent.putExtra("thumbSize", 120);
		startActivityForResult(intent, RESPONSE_CODE_CAMERA_FOR_COMMENT);
	}
	
	@Override
	public void requestShowAlbumForComment(int countLimit) {
		// Opens the album batch picker for this notebook, limited to countLimit images, with the
		// size limiter on.
		Intent intent = new Intent(this, PhotoAlbumActivity.class);
		intent.putExtra("type", PhotoAlbumActivity.BATCH_PICKER_MODE);
		intent.putExtra("content_id", mContentId);
		intent.putExtra("limit_count", countLimit);
		intent.putExtra("image_size_limiter_enabled", true);
		startActivityForResult(intent, RESPONSE_CODE_ALBUM_FOR_COMMENT);
	}

	@Override
	public void requestShowProfileFromComment(int userId) {
		AppUtils.openUserProfile(userId, this, "content_comment", mContentId);
		return;
	}

	@Override
	public void requireAttachedImagesViewerFromComment(ArrayList<String> urls,
			int position) {
		return;
	}
	
	@Override
	public void changedStickerActionState(int mode) {
        StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
        
        // The swipe is held only while a sticker is being scaled or rotated, so those gestures
        // cannot turn the page. Every other state releases it.
        if (mode != StickersImageView.STATE_SCALING && mode != StickersImageView.STATE_ROTATE_STICKER) {
			pager.setSwipeHold(false);
        }else{
			pager.setSwipeHold(true);
        }
        
        return;

	}
	
	@Override
	public void userTappedFromNotebookFirstView(int userId) {
        AppUtils.openUserProfile(userId, this, null, null);
        return;
    }

	@Override
    public void requireExecPublicShare(DrawableItem item) {
		StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		JSONObject contentInfo = pager.getContentInfo();
		
        // The share message is the notebook's name, or empty text when the pager has no content
        // info.
        String message = contentInfo != null ? contentInfo.optString("name") : "";
        
        AppUtils.shareNotebook(this, mContentId, message, item);
		
		return;
    }

    @Override
    public void requireExecGroupShare(DrawableItem item) {
        return;
    }

    @Override
    public void requestStickerLayerFooterStatus(final int status) {
        // Any status other than 1 cancels a pending new-sticker placement.
        if (status != 1) {
        	clearNewStickerType();
        }
        
    }

    @Override
    public void changedPagesData(ContentResponse response) {
        // A null response gives an empty page list. mCurrentIndex is reset to -1 so the next
        // changePage clears no old thumb. The forced changePage(0) then shows the first view and
        // the bars are shown.
        ArrayList<ContentPage> pages = response != null ? new ArrayList<ContentPage>(response.getResources()) : new ArrayList<ContentPage>();
        List<String> waitingContentFileNames = response != null ? response.getWaitingContentFileNames() : null;
        mNotebookManager.setPageList(pages);
        
        mCurrentIndex = -1;
        
        NotebookPageControllerView pc = (NotebookPageControllerView)findViewById(R.id.notebook_workspace_pages);
        pc.setPagesData(mNotebookManager.getPageList(), waitingContentFileNames);
        
        pagerNotifyDataSetChanged();
        
        changePage(0, true);
        
        visibleTabBar(true);
    }

	@Override
	public void setNewMessageCount(int count) {
        // The badge text is always set, even at zero, because finish and PushNotificationReceiver
        // read it back as a number. The badge hides at zero or below.
        TextView badgeText = mAq.id(R.id.notebook_tab_messages_badge).getTextView();
        badgeText.setText(String.valueOf(count));
        
        if (count > 0) {
        	badgeText.setVisibility(View.VISIBLE);
        }else{
        	badgeText.setVisibility(View.GONE);
        }
    }
	
	public void requestPostLikeCallback(String url, JSONObject object, AjaxStatus status) {
		if (status.getCode() == 200) {
			
			// The loop runs at most once and serves as a block that break can leave. A break falls
			// through to the revert code below; a return ends after a handled success.
			do {
				// A body with neither "like" nor error_code 1 counts as a failure and is reverted.
				if (object == null || ! (object.has("like") || object.optInt("error_code") == 1)) {
					break;
				}
				
				// An error_code of 1 shows the server's message, then reverts the like.
				if (object.optInt("error_code") == 1 && object.optString("message") != null) {
					Toast.makeText(getApplicationContext(), object.optString("message"), Toast.LENGTH_LONG).show();
					break;
				}
				
			    try {
					
					StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
					JSONObject contentObj = pager.getContentInfo();
					// getJSONObject throws when "count_data" is missing. The catch below shows an
					// error toast and the return that follows skips the revert.
					JSONObject countDataObj = contentObj.getJSONObject("count_data");
					if (countDataObj != null) {
						int likeCount = countDataObj.optInt("like");
						
						// The count follows the server's "like" value: 4 becomes 5 on true and 3
						// on false, and 0 stays 0.
						if (Boolean.TRUE.equals(object.getBoolean("like"))) {
							likeCount += 1;
						}else{
							if (likeCount > 0) {
								likeCount -= 1;
							}
						}
						
						// Written back into the shared content info so later reads see it. The
						// broadcast carries the new count, the like state and the full info to
						// other screens.
						countDataObj.put("like", (long)likeCount);
						pager.updateLikeCount(likeCount);
						
						//Broadcasts
						Intent intent = new Intent ("ARCNotificationChangedLike");
						intent.putExtra ("content_id", mContentId);
						intent.putExtra ("new_like_count", likeCount);
						intent.putExtra ("like", Boolean.TRUE.equals(object.getBoolean("like")));
						
						intent.putExtra("content_info", contentObj.toString());
						
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					AppUtils.showErrorToast(status.getCode(),null,getApplicationContext());
				}
			    
			    return;
			}while (true);
			
		}				
		// A refused or failed like: the server kept the notebook as it was, so the header and the
		// action page get back the like state from before the tap.
		mIsLike = !mIsLike;
		mAq.id(R.id.notebook_header_like_button).getView().setSelected(mIsLike);
		((StickersImageViewPager)findViewById(R.id.notebook_viewer_pager)).setLike(mIsLike);
	}
	
	private void requestPostLike(boolean isLike) {
		// Authors and non-public notebooks send nothing and leave mIsLike unchanged.
		if (mIsAuthor || ! mIsPublic) {
			return;
		}
		
		mIsLike = isLike;
		
		ApiClient.getInstance(this.getApplicationContext());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("contentId", String.valueOf(mContentId));
		// like_value is sent as the text "true" or "false".
		params.put("like_value", String.valueOf(mIsLike));
		
		String url = ApiUrls.likeNotebookUrl + ApiClient.getInstance(getBaseContext()).buildQueryUrl(this.getBaseContext(), params);
		new AQuery(this).ajax(url, JSONObject.class, this, "requestPostLikeCallback");
	}
	
	/**
	 * Only a 200 reply with a body is handled. Any other status leaves the progress bar showing
	 * and the screen unchanged.
	 */
	public void requestPagesCallback(String url, InputStream is, AjaxStatus status) {

		NotebookPageControllerView pageController = (NotebookPageControllerView)findViewById(R.id.notebook_workspace_pages);
		
        if (status.getCode() == 200 && is != null) {
        	
        	ContentResponse response = null;
        	
            	response = ContentResponseParser.parse(is);
            
            // no pages read: an error reply (the notebook gone, for example) or a failed read
            if (response.getResources() == null) {
            	AppUtils.showErrorToast(status.getCode(), response.message, getApplicationContext());
            	pageController.hideProgressBar();
            	return;
            }
            
            // Each flag is applied only when present. Edit permission comes after the public flag
            // so that it can hide the like button.
            if (response.authorFlg != null) {
                setIsAuthor(response.authorFlg);
            }
            
            if (response.groupAccessFlg != null) {
                setIsGroupAccess(response.groupAccessFlg);
            }
            
            if (response.publicFlg != null && response.contentLike != null) {
                setIsPublic(response.publicFlg, response.contentLike);
            }

            if (response.editPermission != null) {
                setEditPermission(response.editPermission);
            }

            if (response.newMessageCount != null) {
            	// Kept for finish, which uses it to tell whether all unread messages were read
            	// while the screen was open.
            	mFirstUnreadMessageCount = response.newMessageCount;
            	
                TextView badgeText = mAq.id(R.id.notebook_tab_messages_badge).getTextView();
                badgeText.setText(String.valueOf(response.newMessageCount));
                
                if (response.newMessageCount > 0) {
                	badgeText.setVisibility(View.VISIBLE);
                }else{
                	badgeText.setVisibility(View.GONE);
                }
            }
            
            // Tag editing is allowed for editors and on public notebooks. The pager receives the
            // access flags only after they are applied above.
            if (response.contentInfo != null) {
	            NotebookTagControllerView tagController = (NotebookTagControllerView)findViewById(R.id.notebook_workspace_tags);
	            tagController.init(mContentId, this);
	            tagController.setTagEditPermission(mEditPermission || this.mIsPublic);
	            tagController.setOnTagControllerViewListener(this);
	        	
	            StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
	            pager.setAccessTypes(mIsAuthor, mIsGroupAccess, mIsPublic);
	            pager.setLike(response.contentLike);
	            pager.setContentInfo(response.contentInfo);
	            
	            if (response.contentInfo.optJSONObject("cover") != null) {
	            	pageController.setCoverThumbUrl(response.contentInfo.optJSONObject("cover").optString("covertype"), response.contentInfo.optJSONObject("cover").optString("thumb_s_url"));
	            }
	            
	            if (response.contentInfo.optJSONObject("count_data") != null) {
	            	setCommentCount(Integer.valueOf(response.contentInfo.optJSONObject("count_data").optString("comment")));
	            }
            }
            
            // The comment workspace is set up only for public notebooks, matching the visibility
            // of the comments tab.
            if (mIsPublic) {
                NotebookCommentControllerView cc = (NotebookCommentControllerView)findViewById(R.id.notebook_workspace_comments);
                cc.init(mContentId);
                cc.setOnChangedCommentControllerViewListener(this);
            }
            
			// fall back to the pages tab when comments are not available
			if (! mIsPublic && mSelectionTabType.equals("comments")) {
				mSelectionTabType = "pages";
			}
			setTab(mSelectionTabType);
            
            // Pages are loaded last, after the flags and the tab are set, because changedPagesData
            // resets the pager and shows the bars with the selected tab.
            changedPagesData(response);
            pageController.hideProgressBar();
		}
		
	}
	
	@Override
	public void requestAddCommentCount(int addCount) {
		
		StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
		JSONObject contentInfo = pager.getContentInfo();
		
		// optString with a null fallback only checks that "count_data" exists before the object is
		// read.
		if (contentInfo != null && contentInfo.optString("count_data", null) != null) {
			
			JSONObject countData = contentInfo.optJSONObject("count_data");
			
			int num = Integer.valueOf(String.valueOf(countData.optLong("comment"))) + addCount;
			try {
				countData.put("comment", (long)num);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			setCommentCount(num);
		}
	}
	
	private void requestPages() {
		// Loading(show progressbar)
		NotebookPageControllerView pageController = (NotebookPageControllerView)findViewById(R.id.notebook_workspace_pages);
		pageController.showProgressBar();
		
		// Request PageInfo(will pass content info)
		
		ApiClient.getInstance(this.getApplicationContext());
		HashMap<String, String> params = new HashMap<String, String>();
		// Colon-separated fields ask for pending upload names, the author and edit flags, the
		// unread count, the like state and the content info in one reply.
		params.put("columns", "waiting_content_file_names:is_author:have_edit_permission:new_message_count:like:content_info");
		params.put("contentId", String.valueOf(mContentId));
		
		String url = ApiUrls.pageInfoUrl + ApiClient.getInstance(getBaseContext()).buildQueryUrl(this.getBaseContext(), params);
		AQuery aq = new AQuery(this);
		aq.ajax(url, InputStream.class, this, "requestPagesCallback");
	}
	
	@Override
	public void finish() {
		
		// Sent on every close, including the close caused by the delete receiver, and always
		// before super.finish.
		final Intent intent = new Intent ("ARCNotificationChangeContentUnreadCount");
		intent.putExtra ("content_id", mContentId);
		
		int messageCount = 0;
        // An empty badge counts as 0. With a first count of 5 and a badge of "0",
        // clear_unread_count is added; a badge of "2" adds nothing.
        if (!"".equals(mAq.id(R.id.notebook_tab_messages_badge).getTextView().getText().toString())) {
        	messageCount = Integer.valueOf(mAq.id(R.id.notebook_tab_messages_badge).getTextView().getText().toString());
        }
		
        if (mFirstUnreadMessageCount > 0 && messageCount == 0) {
        	//broadcast
        	intent.putExtra("clear_unread_count", true);
        }
        
        PageMessage latestMessage =  ((NotebookMessageControllerView)findViewById(R.id.notebook_workspace_messages)).getLatestMessage();
        
        // The newest message, when there is one, travels with the broadcast.
        if (latestMessage != null) {
        	intent.putExtra("latest_message", latestMessage);
        }
		
		LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
		
		super.finish();
	}


	@Override
	public void requirePageSort(int startIndex, int endIndex,
			PageSortCallback pageSortCallback) {
		
		// Sorting happens in the manager, which reports back through the callback. afterSortPage
		// then refreshes the pager.
		mNotebookManager.sort(startIndex, endIndex, pageSortCallback);
	}
	
	@Override
	public void requirePageRemove(int index, PageRemoveCallback pageRemoveCallback) {
		
		// remove reports whether data changed. size counts the pages plus the first view. When the
		// current page was removed, the screen moves back one position (removing current 3 shows
		// 2) and stays put if that is out of range. Otherwise changePage(index + 1, true) runs.
		boolean requiredDataChange = mNotebookManager.remove(index, pageRemoveCallback);
		
		int size = mNotebookManager.size() + 1;
		int newIndex;
		if (requiredDataChange && size != 0 && index == mCurrentIndex) {
			newIndex = index - 1;
			if (newIndex < 0 || newIndex >= size) {
				return;
			}
		}else{
			newIndex = index + 1;
		}
		changePage(newIndex, true);
	}
	

	@Override
	public void afterRemovedPage() {
		// Refreshes the pager and counter once the manager has dropped the page.
		pagerNotifyDataSetChanged();
		requireResetPageCounter();
	}
	@Override
	public void addedNewPages(List<ContentPage> pages) {
		// The size is taken before adding. A notebook that had no pages jumps to position 1, its
		// first new page.
		int count = mNotebookManager.size();
		for (ContentPage page : pages) {
			mNotebookManager.addPageData(page);
		}
		pagerNotifyDataSetChanged();
		
		if (count == 0) {
			changePage(1, true);
		}
		requireResetPageCounter();
	}
	
	@Override
	public void afterSortPage(int index) {
		// The pager is refreshed before moving, so the sorted position exists when changePage
		// runs.
		pagerNotifyDataSetChanged();
		changePage(index, true);
	}

	@Override
	public Integer getPageIndexAtPageId(int pageId) {
        // Returns the manager's list position without the pager shift, or null for an unknown page
        // id.
        Integer pageIndex = mNotebookManager.getPageIndex(pageId);
        if (pageIndex != null) {
        	return pageIndex;
        }
		return null;
	}

	@Override
	public Integer getCurrentPageId() {
        Integer currentPageId = null;
        // Position 0, the first view, has no page. Otherwise the page at mCurrentIndex - 1 is
        // used: position 3 gives list position 2.
        if (mCurrentIndex != 0) {
        	ContentPage pageObj = mNotebookManager.getPageObj(mCurrentIndex - 1);
        	if (pageObj != null) {
        		currentPageId = pageObj.id;
        	}
        }
		return currentPageId;
	}

	@Override
	public void tagItemTapped(String tagName) {
		// A tapped tag opens the public search with the tag as its first query.
		Intent intent = new Intent(this, SearchPublicActivity.class);
		intent.putExtra("first_query", tagName);
		startActivity(intent);
	}
	
    private void updateSelectedThumb(int oldIndex, int newIndex) {
    	// Thumb children are indexed by pager position. Negative positions and missing children
    	// are skipped.
    	ViewGroup scrollView = (ViewGroup)findViewById(R.id.notebook_thumb_list);
    	
    	if (oldIndex >= 0) {
	    	View oldThumbLayout = scrollView.getChildAt(oldIndex);
	        if (oldThumbLayout != null) {
	            oldThumbLayout.setBackgroundColor(getResources().getColor(R.color.notebook_page_unselected));
	        }
    	}
        
        if (newIndex >= 0) {               
	        View newThumbLayout = scrollView.getChildAt(newIndex);
	        if (newThumbLayout != null) {
		        newThumbLayout.setBackgroundColor(getResources().getColor(R.color.notebook_page_selected));
	        }
        }
    }
	
	@Override
	public void selectedSticker(EmptyJsonModel sticker) {
	}
	
	@Override
	public void requireShowStickyPopup(EmptyJsonModel sticker) {
	}
	
	@Override
	public void requireShowNarrowDownPages() {
		showNarrowDownPages(null);
	}
	
	@Override
    public void requireShowCommentWorkspace() {
        // The comment workspace opens only on public notebooks; the bars are shown before the tab
        // is selected.
        if (mIsPublic == false) {
            return;
        }
        
        visibleTabBar(true);
        setTab("comments");
    }
	
	/**
	 * Handles pushes only of type "NMS" whose "oid" equals this notebook's id. The badge goes up
	 * by one, for example from "2" to "3", is shown, and the messages reload with whether this
	 * screen is in front.
	 */
	public class PushNotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
            
			if (b == null) {
				return;
			}

            if (b.containsKey("ptype") && "NMS".equals(b.getString("ptype"))) {
            	if ((b.containsKey("oid") && b.getString("oid").equals(String.valueOf(mContentId)))) {
					// messageCount
					TextView badgeText = mAq.id(R.id.notebook_tab_messages_badge).getTextView();
					int count = Integer.valueOf(badgeText.getText().toString());
					count = count + 1;
					
					badgeText.setText(String.valueOf(count));
					badgeText.setVisibility(View.VISIBLE);
					
					NotebookMessageControllerView messageController = (NotebookMessageControllerView) mAq.id(R.id.notebook_workspace_messages).getView();					
					messageController.refreshMessages(isInFront());
            		
            	}
            }
            
		}
	}
	
	/**
	 * For this notebook only, tells the page workspace that the named file has finished uploading.
	 */
	public class UploadedPageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle.getInt("content_id") == mContentId) {
				NotebookPageControllerView pageController = (NotebookPageControllerView)findViewById(R.id.notebook_workspace_pages);
				String contentFileName = bundle.getString("content_file_name");

				pageController.uploadedContentFile(contentFileName);
			}
		}
	}

	/**
	 * For this notebook only, passes the file name and local thumb path to the page workspace,
	 * then refreshes the pager and the counter for the new entry.
	 */
	public class StartPageUploadingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			if (bundle.getInt("content_id") == mContentId) {
				NotebookPageControllerView pageController = (NotebookPageControllerView)findViewById(R.id.notebook_workspace_pages);
				
				String contentFileName = bundle.getString("content_file_name");
				String localThumbFilePath = bundle.getString("thumb_file_path");

				pageController.startPageUploading(contentFileName, localThumbFilePath);

				pagerNotifyDataSetChanged();

				requireResetPageCounter();
			}
		}
	}

	/**
	 * Closes the viewer when the broadcast names this notebook, whether it was deleted here or on
	 * another screen. finish still sends its unread-count broadcast.
	 */
	private BroadcastReceiver mDeletedContentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			int contentId = intent.getIntExtra("content_id", -1);
			
			if (contentId == mContentId) {
				finish();
			}
		}	
	};
	
	private BroadcastReceiver mResentCommentImageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			String commentJson = intent.getStringExtra("comment_json");
			int contentId = intent.getIntExtra("content_id", -1);
			
			if (commentJson != null && contentId != mContentId) {
				// ignore
			}
		}	
	};
	
	
	/**
	 * Applies edits to this notebook made on other screens. The public flag is re-applied with the
	 * current like state. A selected comments tab falls back to pages. The pager's content info is
	 * replaced, and the cover thumb is updated when a cover is present.
	 */
	private BroadcastReceiver mChangedContentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			String data = intent.getStringExtra("data");
			if (data != null) {
					ContentResult contentResult = ContentResultParser.parse(data);
					if (contentResult.contentInfo != null) {
						NotebookDetail model = NotebookDetailParser.parseNotebookDetail(contentResult.contentInfo);
						if (model.getId() == mContentId) {
							StickersImageViewPager pager = (StickersImageViewPager)findViewById(R.id.notebook_viewer_pager);
							Boolean isPublic = model.getPublicFlag();
							
							if (isPublic != null) {
								setIsPublic(isPublic, mIsLike);
								
								if (mAq.id(R.id.notebook_tab_comments).getView().isSelected()) {
									setTab("pages");
								}
								pager.setPublic(isPublic);
							}
							
							pager.setContentInfo(contentResult.contentInfo);
							if (model.getCover() != null) {
								NotebookPageControllerView pageController = (NotebookPageControllerView)findViewById(R.id.notebook_workspace_pages);
								pageController.setCoverThumbUrl(contentResult.contentInfo.optJSONObject("cover").optString("covertype"), contentResult.contentInfo.optJSONObject("cover").optString("thumb_s_url"));
							}
						}
					}
			}
		}	
	};
	//---------- methods end ----------//
}
