/*
 * ViewPager that shows a notebook's pages through ImagePagerAdapter and holds the state the
 * adapter reads when building views: the notebook manager, listeners, content and action info, and
 * access flags. init must run first, since it creates the adapter that setContentInfo, setLike,
 * setSwipeHold and the other refresh calls notify without a null check. Setters that change what
 * pages show call notifyDataSetChanged, which rebuilds every page; setPublic and setAccessTypes do
 * not, so their values reach views only at the next rebuild. A swipe hold blocks paging by
 * refusing touch handling.
 */
package com.bririlia.daniubiji.notebook.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.notebook.NotebookManager;
import com.bririlia.daniubiji.notebook.listener.OnChangedNotebookActionViewListener;
import com.bririlia.daniubiji.notebook.listener.OnChangedNotebookFirstViewListener;
import com.bririlia.daniubiji.notebook.listener.OnChangedStickersImageViewListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class StickersImageViewPager extends ViewPager {

    private static final String TAG = "StickersImageViewPager";
    NotebookManager mNotebookManager;
    Activity mParentActivity;
    private ImagePagerAdapter mPagerAdapter;
    View mCurrentView;

    OnChangedStickersImageViewListener mStickersImageViewListener;
    OnChangedNotebookFirstViewListener mNotebookFirstViewListener;
    OnChangedNotebookActionViewListener mNotebookActionViewListener;

    /**
     * Loaded page views created by the adapter and removed again in destroyItem; every entry is a
     * StickersImageView.
     */
    ArrayList mStickersViewArray = new ArrayList();
    boolean mIsStickerMode, mIsPublic, mIsAuthor, mIsGroupAccess, mIsLike;

    NotebookFirstView mFirstView;
    NotebookActionView mActionView;

    JSONObject mActionInfo, mContentInfo;
    /**
     * Read by the adapter: while false and mActionInfo is null, building the action view requests
     * author data.
     */
    boolean mIsActionInfoLoaded;
    private boolean mIsSwipeHold;

    public StickersImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.d(TAG, "StickersImageViewPager:");

    }

    public void init(Activity parentActivity,
                     NotebookManager notebookManager,
                     OnChangedStickersImageViewListener stickersImageViewListener,
                     OnChangedNotebookFirstViewListener notebookFirstViewListener,
                     OnChangedNotebookActionViewListener notebookActionViewListener) {

        mParentActivity = parentActivity;
        mNotebookManager = notebookManager;
        mStickersImageViewListener = stickersImageViewListener;
        mNotebookFirstViewListener = notebookFirstViewListener;
        mNotebookActionViewListener = notebookActionViewListener;

        // Create adapter for ViewPager
        mPagerAdapter = new ImagePagerAdapter(this, getContext());
        setAdapter(mPagerAdapter);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // ViewPager consults canScroll before taking a horizontal drag; answering true for any
        // HorizontalScrollView lets that child keep the drag instead of the pager turning the
        // page.
        if(v instanceof HorizontalScrollView) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean result = false;
        // With swipe hold on, the pager neither consumes nor intercepts touches, so pages cannot
        // be swiped. An IllegalArgumentException from ViewPager's touch handling is caught and the
        // event is reported as unhandled.
        if(!mIsSwipeHold){
            try{
                result = super.onTouchEvent(motionEvent);
            }catch(IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        boolean result = false;
        if(!mIsSwipeHold){
            try{
                result = super.onInterceptTouchEvent(motionEvent);
            }catch(IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }
        return result;

    }

    public void setContentInfo(JSONObject contentInfo) {
        mContentInfo = contentInfo;
        // A null content info makes getCount 0, so this call then clears all pages.
        mPagerAdapter.notifyDataSetChanged();

    }
    public JSONObject getContentInfo() {
        return mContentInfo;
    }

    public void notifyDataSetChanged() {
        mPagerAdapter.notifyDataSetChanged();
    }

    public void setIsStickerMode(boolean isStickerMode) {
        mIsStickerMode = isStickerMode;

        // Guarded because this setter may run before init creates the adapter.
        if(mPagerAdapter != null) mPagerAdapter.notifyDataSetChanged();
    }

    public Integer getAuthorId(){
        Integer aid = null;
        // optLong gives 0 when the author object has no id, and the long is narrowed to int; null
        // is returned only when the content info or its author object is missing.
        if(mContentInfo != null && mContentInfo.optJSONObject("author") != null){
            Long idLong = mContentInfo.optJSONObject("author").optLong("id");
            Integer i   = idLong.intValue();
            if(i!=null) aid = i;
        }
        return aid;
    }

    public void setPublic(boolean isPublic){
        mIsPublic = isPublic;
    }

    public void setAccessTypes(boolean isAuthor, boolean isGroup, boolean isPublic){
        mIsAuthor = isAuthor;
        mIsGroupAccess = isGroup;
        mIsPublic = isPublic;
    }

    public void setLike(boolean isLike){
        mIsLike = isLike;
        mPagerAdapter.notifyDataSetChanged();
    }

    public View getPrimaryView() {
        return mCurrentView;
    }

    public ArrayList getAllStickersImageViews() {
        return mStickersViewArray;
    }

    /**
     * The count is already in the content info; the pages are rebuilt to show it.
     */
    public void updateLikeCount(int likeNum) {
        mPagerAdapter.notifyDataSetChanged();
    }

    public boolean isActionViewPage(int position) {
        // Negative positions are never reported as the action page.
        if (position < 0) return false;

        boolean result = false;
        int pageType = mPagerAdapter.getPageType(position);
        if (pageType == ImagePagerAdapter.PAGE_TYPE_ACTION) {
            result = true;
        }

        return result;
    }

    public void setSwipeHold(boolean isSwipeHold){
        mIsSwipeHold = isSwipeHold;
        mPagerAdapter.notifyDataSetChanged();
    }

    public void unselectStickerWithAllView() {
        int stickersViewNum = mStickersViewArray.size();
        for (int i = 0; i < stickersViewNum; i++) {
            // The cast holds because only the adapter's page views are added to this list.
            StickersImageView stickersView = (StickersImageView) mStickersViewArray.get(i);
            stickersView.unselectSticker();
        }
    }

    public void changePage(int position){
        // Notifying first lets the adapter's count include the target position before the jump;
        // passing false skips the scroll animation.
        mPagerAdapter.notifyDataSetChanged();
        setCurrentItem(position, false);
    }

    final void requestAuthorDataForActionView() {
    }

    public void requestAuthorDataForActionViewCallback(String url, JSONObject json, AjaxStatus status){

    }

}
