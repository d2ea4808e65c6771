/*
 * Supplies the pages of a StickersImageViewPager: a first view holding the notebook's content
 * info, one view per loaded page, one per content file still waiting, and a closing action view.
 * getPageType maps a position to one of these kinds from the notebook manager's size and waiting
 * count, and instantiateItem builds the matching view, adds it to the container and records it on
 * the pager (mFirstView, mActionView, mStickersViewArray) so the pager can reach it later.
 * destroyItem undoes those records. Because getItemPosition always answers POSITION_NONE, each
 * notifyDataSetChanged on the pager drops and rebuilds every live page, which is how changed flags
 * and data reach the views.
 */
package com.bririlia.daniubiji.notebook.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bririlia.daniubiji.camera.CacheDirectoryHelper;

import java.io.File;

import org.json.JSONException;

class ImagePagerAdapter extends PagerAdapter {
    public static final int PAGE_TYPE_FIRST   = 1;
    public static final int PAGE_TYPE_PAGE    = 2;
    public static final int PAGE_TYPE_WAITING = 3;
    public static final int PAGE_TYPE_ACTION  = 4;
    public static final int PAGE_TYPE_NONE    = 5;

    /**
     * Pager that owns this adapter; page data, flags and listeners are read from its
     * package-private fields each time a view is built, so a view reflects the values current at
     * that moment.
     */
    final StickersImageViewPager viewPager;

    private Context mContext;

    public ImagePagerAdapter(StickersImageViewPager parent, Context context) {
        super();
        viewPager = parent;

        mContext = context;
    }

    /**
     * Position 0 is the first view, 1..loaded are loaded pages, then the waiting files, then the
     * action page. Example: size 5 with 2 waiting files gives loaded 3, so positions 1-3 are pages,
     * 4-5 are waiting and 6 is action. Negative positions also give PAGE_TYPE_WAITING.
     */
    final int getPageType(int position) {
        int waitingFileNum = viewPager.mNotebookManager.waitingContentFileSize();
        int loadedNum = viewPager.mNotebookManager.size() - waitingFileNum;
        int result;
        if (position == 0) {
          result = PAGE_TYPE_FIRST;
        } else if (position > 0 && position <= loadedNum) {
          result = PAGE_TYPE_PAGE;
        } else if (position > loadedNum + waitingFileNum) {
          result = PAGE_TYPE_ACTION;
        } else {
          result = PAGE_TYPE_WAITING;
        }
        return result;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        if(object instanceof NotebookFirstView) {
            viewPager.mFirstView = null;
        }else if(object instanceof NotebookActionView) {
            viewPager.mActionView = null;
        }
        viewPager.mStickersViewArray.remove(object);
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Without content info there are no pages at all. Otherwise the count is the manager's
        // files plus the first view, plus an action view only when at least one page is loaded:
        // size 5 with 2 waiting gives 7, while size 5 with 5 waiting gives 6 and no action
        // position.
        int count = 0;
        if(viewPager.mContentInfo != null){
            int waitingFileNum = viewPager.mNotebookManager.waitingContentFileSize();
            int notebookFileNum = viewPager.mNotebookManager.size();
            int pageNum = notebookFileNum - waitingFileNum;
            count = pageNum == 0 ? notebookFileNum + 1 : notebookFileNum + 2; // first page + action page
        }
        return count;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every item as gone makes the pager destroy and re-instantiate each live page
        // on notifyDataSetChanged, so calls such as setLike or setSwipeHold rebuild the views with
        // the new state.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A JSONException while building the first or action view leaves instance null, and a page
        // whose id the manager cannot find also yields null.
        Object instance = null;
        int pageType = getPageType(position);
        switch (pageType) {
            case PAGE_TYPE_FIRST:
                try {
                    instance = instantiateFirstView(container, position);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                break;
            case PAGE_TYPE_WAITING:
                instance = instantiateWaitingView(container, position);
                break;
            case PAGE_TYPE_PAGE:
                instance = instantiatePageView(container, position);
                break;
            case PAGE_TYPE_ACTION:
                try {
                    instance = instantiateActionView(container, position);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                break;
        }

        return instance;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each item object returned by instantiateItem is the page view itself.
        return view.equals(object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Remembers the page now shown so getPrimaryView can return it.
        viewPager.mCurrentView = (View) object;
        super.setPrimaryItem(container, position, object);
    }

    private Object instantiateFirstView(ViewGroup container, int position) throws JSONException{
        NotebookFirstView firstView = new NotebookFirstView(mContext, null, viewPager.mIsAuthor, viewPager.mIsPublic);
        firstView.setData(viewPager.mContentInfo);
        firstView.setOnChangedNotebookFirstViewListener(viewPager.mNotebookFirstViewListener);

        viewPager.mFirstView = firstView;

        container.addView(firstView);

        return firstView;

    }

    private Object instantiatePageView(ViewGroup container, int position) {
        // Example: position 3 asks the manager for the page at index 2. A null id adds nothing to
        // the container and the method returns null.
        int fileNo = position - 1; // position 0 is the first view
        Integer id = viewPager.mNotebookManager.getPageId(fileNo);

        StickersImageView stickersImageView = null;

        if (id != null) {
            stickersImageView = new StickersImageView(mContext, null);
            stickersImageView.init(viewPager.mNotebookManager, viewPager.mIsStickerMode, id);
            stickersImageView.setOnChangedStickersImageViewListener(viewPager.mStickersImageViewListener);
            stickersImageView.setTag(position);

            // Only views for loaded pages enter mStickersViewArray; waiting views are not tracked
            // there.
            viewPager.mStickersViewArray.add(stickersImageView);

            container.addView(stickersImageView);
        }

        return stickersImageView;
    }

    private Object instantiateWaitingView(ViewGroup container, int position) {
        StickersImageView stickersImageView = new StickersImageView(mContext, null);

        stickersImageView.setOnChangedStickersImageViewListener(viewPager.mStickersImageViewListener);
        stickersImageView.setTag(position);

        // Index into the waiting files: with size 5 and 2 waiting, loaded is 3, so position 4
        // gives 0 and position 5 gives 1.
        int waitingItemNo = position - (viewPager.mNotebookManager.size() - viewPager.mNotebookManager.waitingContentFileSize()) - 1;

        // An out-of-range index or a missing cache directory still adds a view, just without an
        // image or progress indicator.
        if (waitingItemNo >= 0 && waitingItemNo < viewPager.mNotebookManager.waitingContentFileSize()) {
            File cacheDir = CacheDirectoryHelper.getCacheDir(viewPager.getContext());
            if (cacheDir != null) {
                File file = new File(cacheDir, viewPager.mNotebookManager.waitingContentFiles.get(waitingItemNo));
                stickersImageView.initPageImageFromFile(file.getAbsolutePath(), viewPager.mIsStickerMode);
                stickersImageView.showProgress();
            }
        }

        container.addView(stickersImageView);

        return stickersImageView;
    }

    private Object instantiateActionView(ViewGroup container, int position) throws JSONException{
        NotebookActionView actionView = new NotebookActionView(mContext,
                null, viewPager.mIsAuthor,
                viewPager.mIsGroupAccess,
                viewPager.mIsPublic,
                viewPager.mIsLike);
        // The author's action view gets no author data; for other viewers an author data request
        // is made only when no action info is held and none has loaded yet, and the view then gets
        // whatever mActionInfo holds at this point.
        if(viewPager.mIsAuthor) {
            actionView.setData(null, viewPager.mParentActivity);
        }else{
            if (viewPager.mActionInfo == null && !viewPager.mIsActionInfoLoaded) viewPager.requestAuthorDataForActionView();
            actionView.setData(viewPager.mActionInfo, viewPager.mParentActivity);
        }
        actionView.setOnChangedNotebookActionViewListener(viewPager.mNotebookActionViewListener);
        viewPager.mActionView = actionView;

        container.addView(actionView);

        return actionView;
    }
}
