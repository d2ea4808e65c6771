/*
 * Shows a notebook's pages as a scrollable strip of thumbnails and lets the author reorder or
 * delete them by dragging. setPagesData lays the strip out as cover thumb, page thumbs, one
 * placeholder per content file still being processed on the server, then an action thumb. Index
 * arithmetic throughout subtracts the size of the notebook manager's waiting-file list to find
 * where real pages end. In edit mode a move-area overlay takes touches: a pressed thumb is copied
 * into a floating view and its slot shifts while dragging. On release the listener is asked to
 * sort or, over the garbage area, to remove, and it calls back to commit or undo. Placeholders are
 * polled on a background timer with a doubling delay until the server reports their pages.
 */
package com.bririlia.daniubiji.notebook.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.ContentPage;
import com.bririlia.daniubiji.model.ContentResponse;
import com.bririlia.daniubiji.model.ContentResponseParser;
import com.bririlia.daniubiji.maintab.NotebookFormCoverSelectActivity;
import com.bririlia.daniubiji.notebook.NotebookManager;
import com.bririlia.daniubiji.notebook.listener.PageRemoveCallback;
import com.bririlia.daniubiji.notebook.listener.PageSortCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotebookPageControllerView extends LinearLayout implements OnTouchListener, OnClickListener {
	
	private final static String TAG = "NotebookPageControllerView";


	
	OnChangedPageControllerViewListener mCustomListener;
	/**
	 * True while edit mode is on; showthumb reads it to decide whether a new thumb's sort handle
	 * shows.
	 */
	private Boolean mIsEditingPages = false;
	/**
	 * Set to false when a drag starts and back to true when it is released away from the garbage
	 * area; onTouch returns false for the scroll view in either state.
	 */
	private Boolean mIsScrollThumbList = true;
	

	NotebookManager mNotebookManager;
	
	/**
	 * Child index in the strip of the thumb being dragged, updated as its slot moves; -1 means no
	 * drag.
	 */
	private int moveIndex = -1;
	/**
	 * Raw screen position of the previous touch event, used to get the per-event movement of the
	 * floating copy.
	 */
	private int mOffsetX;
	private int mOffsetY;
	/**
	 * Screen position of the floating copy's top-left corner, accumulated from each move's delta.
	 */
	private int mCurrentX;
	private int mCurrentY;
	/**
	 * Floating copy of the dragged thumb inside the move area; its tag holds the thumb's index
	 * when the drag began.
	 */
	View moveView = null;
	
	AQuery mAq;
	// imageloader
	private DisplayImageOptions mThumbImageOptions;

	
	// thumbnail view
	private int mThumbWidth;
	/**
	 * Height keeps a 400:548 ratio to the width.
	 */
	private int mThumbHeight;
	private int mThumbMarginX;

	private int mThumbMarginY;
	/**
	 * One params instance with the computed margins is passed to every thumb added to the strip.
	 */
	private LinearLayout.LayoutParams mPageLayoutParams;
	private LinearLayout mThumbContainer;
	private ViewGroup mCoverThumbView;
	/**
	 * Last thumb of the strip; hidden when the notebook has no pages and shown again when a page
	 * thumb is added.
	 */
	private ViewGroup mActionThumbView;
	private String mCoverThumbUrl;
	
	/**
	 * Cover kind: "file" means the cover comes from mCoverThumbUrl; any other value is looked up
	 * as a drawable resource key.
	 */
	private String covertype;
	
	/**
	 * Tag prefix for placeholder thumbs, followed by the content file name, so a placeholder can
	 * be found again with findViewWithTag.
	 */
	private final static String PAGE_THUMB_PREFIX_CONENT_FILE = "content_file:";
	/**
	 * Polling starts at this delay and doubles after each reply; once the delay passes the limit
	 * the waiting files are dropped. From 8000 ms that gives polls after 8, 16, 32 and 64 s, and
	 * the next delay, 128000 ms, exceeds 120000.
	 */
	private final static int CONTENT_FILE_TIMER_INITIAL_DELAY = 8000;
	private final static int CONTENT_FILE_TIMER_LIMIT_DELAY = 120000;
	private int mCurrentContentFileTimerDelay = CONTENT_FILE_TIMER_INITIAL_DELAY;
	boolean mIsRunningContentFileTimer;
	
	public void showProgressBar() {
		int height = mAq.id(R.id.notebook_tab_pages_garbage)
				.getView().getHeight() + mThumbContainer.getHeight();
		// Height is zero before the first layout pass; the fallback is 1.414 times the thumb
		// width, e.g. 270 px gives 381 px.
		if (height == 0) {
			height = (int) (mThumbWidth * 1.414F);
		}
		
		View progressWheel = mAq.id(R.id.notebook_tab_pages_progress_bar_wp)
				.getView();
		ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,height);
		progressWheel.setLayoutParams(lp);
		progressWheel.setVisibility(VISIBLE);
	}

	public void hideProgressBar() {
		mAq.id(R.id.notebook_tab_pages_progress_bar_wp).gone();
	}

	/**
	 * The type is stored in every case, but the URL only for "file". If the cover thumb already
	 * exists its image is reloaded at once; otherwise addCoverPage uses the stored URL when the
	 * strip is built.
	 */
	public void setCoverThumbUrl(String covertype,String url) {
		this.covertype=covertype;
		if("file".equals(covertype)){
			mCoverThumbUrl = url;
			if (mCoverThumbUrl != null && mCoverThumbView != null) {
				ImageView thumbView = (ImageView) mCoverThumbView
						.findViewById(R.id.notebook_page_thumb);
				ImageLoader.getInstance().displayImage(mCoverThumbUrl,
						thumbView, mThumbImageOptions);
			}
		}
	}

	public void setEditPermission(boolean allow) {
		if (allow) {
			mAq.id(R.id.notebook_edit_pages_button).visible();

		} else {
			mAq.id(R.id.notebook_edit_pages_button).gone();
		}
	}

	/**
	 * Inflates the layout into this view, sizes thumbs from the screen width and wires the touch
	 * and click handlers. The notebook manager is not set here, so init must follow before any
	 * data is shown.
	 */
	public NotebookPageControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.notebook_tab_page_controller_view, this);
		Log.d(TAG,"NotebookPageControllerView:");

		mThumbImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_page_empty_thumb)
			.showImageOnFail(R.drawable.ic_page_empty_thumb)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int max_items_on_screen = 4;
		if (AppUtils.isTablet(context)) {
			max_items_on_screen = 6;
		}
		// Four thumbs fit across a phone screen and six across a tablet. For a 1080 px phone
		// screen the width is 270 px, the height 369 px, the side margin 13 px and the vertical
		// margin 52 px.
		mThumbWidth = metrics.widthPixels / max_items_on_screen;
		
		mThumbHeight = (int) (mThumbWidth * 548 / 400.0F);

		mThumbMarginX = (int) (mThumbWidth * 0.05F);
		mThumbMarginY = mThumbMarginX * 4;
		
		mPageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		mPageLayoutParams.setMargins(mThumbMarginX, mThumbMarginY, mThumbMarginX, mThumbMarginY);
		
		mAq = new AQuery(this);
		
		mAq.id(R.id.notebook_edit_pages_button).clicked(this,
				"onClick").gone();


		// The move area starts hidden; setEditState shows it over the strip so drags reach
		// touchThumbMoveArea.
		mAq.id(R.id.notebook_thumb_list_move_area).gone().getView()
				.setOnTouchListener(this);
		
		mAq.id(R.id.notebook_thumb_list_scroll).getView().setOnTouchListener(this);
		
		
		mThumbContainer = (LinearLayout) mAq.id(R.id.notebook_thumb_list).getView();
		// Keeps the strip tall enough for one thumb while it has no children yet.
		mThumbContainer.setMinimumHeight((int) (mThumbWidth * 1.414F));


		// delete page hotspot
		View garbage = mAq
				.id(R.id.notebook_tab_pages_garbage).clicked(this, "onClick")
				.getView();

		// The garbage area stays visible for the first layout pass so it gets measured; then the
		// listener removes itself and hides it. Its height is later used to size the move area and
		// to place the floating copy.
		garbage.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //At this point the layout is complete and the
                    //dimensions of garbage and any child views are known.
                		AppUtils.removeLayoutListener(garbage.getViewTreeObserver(), this);
            		garbage.setVisibility(GONE);

                }
			});
		}
	
	/**
	 * Schedules one poll asking the server for pages built from the waiting content files, and
	 * gives up on them once the delay grows past the limit.
	 */
	private void scheduleWaitContentFile() {
		
		if (mNotebookManager.waitingContentFiles.size() == 0) {
			return;
		}
		// The flag keeps a second timer from being stacked while one is pending. It is cleared in
		// run() when nothing is waiting, or when the reply comes.
		if (mIsRunningContentFileTimer) {
			return;
		}
		
		// Past the limit every placeholder is removed, the waiting list is emptied and the
		// listener is asked for a full refresh, which ends polling.
		if (mCurrentContentFileTimerDelay > CONTENT_FILE_TIMER_LIMIT_DELAY) {
			for(String filename : mNotebookManager.waitingContentFiles) {
				String tag = PAGE_THUMB_PREFIX_CONENT_FILE+filename;
	    		View v = mThumbContainer.findViewWithTag(tag);
	    		mThumbContainer.removeView(v);
			}
			mNotebookManager.waitingContentFiles.clear();
			if (mCustomListener != null) {
				mCustomListener.requireNotifyPageDataSetChanged();
			}
			return;
		}
		mIsRunningContentFileTimer = true;
		// A new daemon timer is made for each poll, so a pending poll does not keep the process
		// alive.
		Timer timer = new Timer(true);
        timer.schedule (new TimerTask() {
            public void run() {
            	// setPagesData or an earlier reply may have emptied the list in the meantime; then
            	// polling simply stops.
            	if (mNotebookManager.waitingContentFiles.size() == 0) {
        			mIsRunningContentFileTimer = false;
        			return;
            	}
    			Context context = getContext();
    			ApiClient apiClient = ApiClient.getInstance(context.getApplicationContext());

        		HashMap<String, String> params = apiClient.buildParams("POST");

        		// All waiting names go in one request joined with ':', so files a and b are sent
        		// as "a:b".
        		String fileNamesJoinString = AppUtils.joinStrings(mNotebookManager.waitingContentFiles, ":");
        		params.put("content_file_names", fileNamesJoinString);
        		
        		
        		String url = apiClient.getApiUrl("get_content_file_pages");
        		mAq.ajax(url, params, InputStream.class,
        				new AjaxCallback<InputStream>() {
        					@Override
        					public void callback(String url, InputStream is,
        							AjaxStatus status) {
        						// The completed files' pages replace their placeholders; the rest
        						// are asked again after twice the delay.
        						mIsRunningContentFileTimer = false;
        						// On a failed status or an empty body nothing is removed, and the
        						// same files are asked for again later.
        						if (status.getCode() == 200 && is != null) {
        							ContentResponse response = ContentResponseParser.parse(is);
        							setNewPagesFromContentFiles(response.getResources(), response.getCompletedContentFileNames());
        						}
        						// If uploadedContentFile reset the delay to 8000 ms while this
        						// poll was pending, the next poll waits 16000 ms.
        						mCurrentContentFileTimerDelay *= 2;
        						scheduleWaitContentFile();
        					}
        				});
            }
        }, mCurrentContentFileTimerDelay);
	}
	
	private void setPageNumber(View pageThumbView, int number) {
		TextView numberView = (TextView) pageThumbView.findViewById(R.id.notebook_page_number);
		numberView.setText(String.valueOf(number));
	}
	
	/**
	 * Shows or hides the sort handle on each child that still has one. Cover, action and
	 * placeholder thumbs had theirs removed, so findViewById returns null for them and they are
	 * skipped.
	 */
	private void setPageSortHandleVisibility(Boolean show) {
		int childCount = mThumbContainer.getChildCount();
	    if (0 < childCount) {
	    	// Sort
	    	for (int i = 0; i < childCount; i++) {
				View thumbView = mThumbContainer.getChildAt(i);
				View sign = thumbView.findViewById(R.id.notebook_page_sort_icon);
				if (sign != null) {
					if (!show) {
						sign.setVisibility(View.INVISIBLE);
					} else {
						sign.setVisibility(View.VISIBLE);
					}
				}
	    	}
	    }
	}
	
    /**
     * Switches edit mode: opening shows the sort handles, the garbage area and the move area;
     * closing hides them.
     */
    private void setEditState(boolean open) {
    	mIsEditingPages = open;
    	if (mIsEditingPages) {
    		mAq.id(R.id.notebook_edit_pages_button).text(R.string.notebook_complete_pages).getView().setSelected(true);
    		
	    	// canSortPages is false while narrow-down sticker types are set, and the user is
	    	// warned on entering edit mode.
	    	if (!canSortPages()) {
				Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.notebook_warning_cannot_sort_pages), 100).show();
			}

	    	setPageSortHandleVisibility(true);
	    	View garbage = mAq.id(R.id.notebook_tab_pages_garbage).getView();
	    	garbage.setVisibility(View.VISIBLE);
	    	View v = mAq.id(R.id.notebook_thumb_list_move_area).getView();
			// The move area covers both the garbage area and the strip, so one touch handler
			// follows a drag from a thumb to the garbage.
			v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, garbage.getHeight() + mThumbContainer.getHeight()));
			v.setVisibility(View.VISIBLE);


    	} else {
    		mAq.id(R.id.notebook_edit_pages_button).text(R.string.edit).getView().setSelected(false);
    		setPageSortHandleVisibility(false);
    		
       		mAq.id(R.id.notebook_tab_pages_garbage).gone();
    		mAq.id(R.id.notebook_thumb_list_move_area).gone();
    		mAq.id(R.id.notebook_thumb_list_move_area).getView().setVisibility(View.GONE);
    	}
    }
	/**
	 * Must be called before setPagesData, uploadedContentFile or any drag, which all read the
	 * notebook manager; the edit button shows only for an author.
	 */
	public void init(NotebookManager notebookManager, boolean isAuthor) {
		mNotebookManager = notebookManager;
		setEditPermission(isAuthor);
	}

	public void clearNarrowDownCounter() {
	}

	public void setNarrowDownCounter(int current, int limit) {

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notebook_edit_pages_button: {
				if (mIsEditingPages) {
					setEditState(false);
				} else {
					setEditState(true);
				}
			}
			break;
		// Only logs; touchThumbMoveArea calls performClick here on a drop over the garbage area
		// and does the removal itself.
		case R.id.notebook_tab_pages_garbage: {
			Log.i("notebook_tab_pages_garbage", "OnClick");
			break;
		}
		default: {
		}
		}
	}
	
	/**
	 * Reports the tapped thumb's child position: the cover is 0, pages follow, and placeholders
	 * and the action thumb report their own positions too.
	 */
	final void clickedThumb(View v) {
    	int index = mThumbContainer.indexOfChild(v);
    	if (index > -1 && mCustomListener != null) {
    		mCustomListener.onSelectPage(index);
    	}

	}
	
	
	/**
	 * Builds a page thumb and inserts it at the given child index. Its number label is that index,
	 * so with the cover at 0 the first page shows 1.
	 */
	private void showthumb(ContentPage page, int index, Context context, LayoutInflater inflater) {

		ViewGroup item = (ViewGroup) inflater.inflate(R.layout.notebook_page, mThumbContainer, 
				false);
		
		RelativeLayout.LayoutParams lp =
		 new RelativeLayout.LayoutParams(mThumbWidth, mThumbHeight);
		ImageView thumbView = (ImageView) item.findViewById(R.id.notebook_page_thumb);
		thumbView.setLayoutParams(lp);
		
		ImageLoader.getInstance().displayImage(page.thumbUrl, thumbView, mThumbImageOptions);
		
		if (mIsEditingPages) {
			item.findViewById(R.id.notebook_page_sort_icon).setVisibility(View.VISIBLE);
		} else {
			item.findViewById(R.id.notebook_page_sort_icon).setVisibility(View.INVISIBLE);
		}
		item.setBackgroundColor(getResources().getColor(R.color.notebook_page_unselected));

		item.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				clickedThumb(v);
			}
		});
		
		setPageNumber(item, index);
		
		mThumbContainer.addView(item, index, mPageLayoutParams);
		
		// Inserting shifts later children right, so their labels are renumbered from the next
		// index.
		resetPageNumbers(index+1);
		
		// The action thumb is hidden while there are no pages; the first page added brings it
		// back.
		if (mActionThumbView != null) {
			if (mActionThumbView.getVisibility() == View.GONE) {
				mActionThumbView.setVisibility(View.VISIBLE);
			}
		}
		
		
	}
	/**
	 * Builds the cover thumb. setPagesData calls it right after emptying the strip, so appending
	 * makes the cover child 0.
	 */
	private void addCoverPage() {

		mCoverThumbView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.notebook_page, 
				mThumbContainer, false);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mThumbWidth, mThumbHeight);
		ImageView thumbView = (ImageView) mCoverThumbView.findViewById(R.id.notebook_page_thumb);
		thumbView.setLayoutParams(lp);
		if("file".equals(this.covertype)){
			if (mCoverThumbUrl != null && mCoverThumbView != null) {
				ImageLoader.getInstance().displayImage(mCoverThumbUrl, thumbView, mThumbImageOptions);
			}
		}else{
			// A zero resource id means the key has no drawable, and no image is set.
			int resId = NotebookFormCoverSelectActivity.getResIdFromTypeKey(this.covertype,getContext());
			if(resId!=0){
				ImageView imageview=(ImageView) mCoverThumbView.findViewById(R.id.notebook_page_thumb);
				imageview.setImageResource(resId);
				
			}
		}
		
		// Without its sort icon the cover never gets a handle from setPageSortHandleVisibility.
		mCoverThumbView.removeView(mCoverThumbView.findViewById(R.id.notebook_page_sort_icon));
		
		mCoverThumbView.setBackgroundColor(getResources().getColor(R.color.notebook_page_unselected));
		
		mCoverThumbView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				clickedThumb(v);
			}
		});
		
		mThumbContainer.addView(mCoverThumbView, mPageLayoutParams);
	}


	/**
	 * Builds the trailing action thumb; setPagesData adds it after the pages, and
	 * startPageUploading inserts placeholders just before it.
	 */
	private void addActionPage() {
		mActionThumbView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.notebook_page, mThumbContainer, 
				false);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mThumbWidth, mThumbHeight);
		ImageView thumbView = (ImageView) mActionThumbView.findViewById(R.id.notebook_page_thumb);
		thumbView.setLayoutParams(lp);
		thumbView.setImageResource(R.drawable.ic_action_page_thumb);
		
		mActionThumbView.removeView(mActionThumbView.findViewById(R.id.notebook_page_sort_icon));

		mActionThumbView.setBackgroundColor(getResources().getColor(R.color.notebook_page_unselected));
		
		mActionThumbView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				clickedThumb(v);
				
			}
		});
		
		mThumbContainer.addView(mActionThumbView, mPageLayoutParams);
	}
	/**
	 * Applies a poll reply. Placeholders of completed files are removed first; then each new page
	 * goes after the existing pages and before the remaining placeholders.
	 */
	private void setNewPagesFromContentFiles(List<ContentPage> newPages, List<String> completedContentFileNames) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		if (completedContentFileNames != null) {
			Iterator<String> contentFileNameIterator = completedContentFileNames.iterator();
    	    while (contentFileNameIterator.hasNext()) {
		    	String filename = contentFileNameIterator.next();
				// Only names still in the waiting list are acted on, so a duplicate or already
				// dropped name removes nothing.
				if (mNotebookManager.waitingContentFiles.remove(filename)) {
		    		String tag = PAGE_THUMB_PREFIX_CONENT_FILE+filename;
		    		View v = mThumbContainer.findViewWithTag(tag);
		    		mThumbContainer.removeView(v);
				}
    	    }
		}
    	if (newPages != null && newPages.size() > 0) {
    		for (ContentPage page : newPages) {
    			// With cover, three pages, two placeholders and the action thumb (7 children, 2
    			// waiting), the first new page goes to index 4, right after page 3. Each insertion
    			// raises the count, so the next page lands after it.
    			int index = mThumbContainer.getChildCount() - mNotebookManager.waitingContentFiles.size() - 1;
    			
    			showthumb(page, index, context, inflater);
			}

    		
        	if (mCustomListener != null) {
        		mCustomListener.addedNewPages(newPages);
        	}
        	// When more files completed than pages came back, the listener is asked for a full
        	// refresh on top of the added pages.
        	if (completedContentFileNames != null && newPages != null) {
        		if (completedContentFileNames.size() > newPages.size()) {
        			if (mCustomListener != null) {
            			mCustomListener.requireNotifyPageDataSetChanged();		
        			}
        		}
        	}
        	
		}
	}
	/**
	 * This rebuilds the whole strip as cover, pages, action thumb, with a placeholder before the
	 * action thumb for each file still waiting on the server. A null list is treated as empty.
	 */
	public void setPagesData(ArrayList<ContentPage> pages, List<String> waitingContentFileNames) {
		if (pages == null) {
			pages = new ArrayList<ContentPage>();
		}
		// Stale entries are dropped here; the list is rebuilt from waitingContentFileNames at the
		// end, and a pending poll reads the new list.
		mNotebookManager.waitingContentFiles.clear();
		mThumbContainer.removeAllViews();
		addCoverPage();
    	if (pages.size() > 0) {
    		Context context = getContext();
    		LayoutInflater inflater = LayoutInflater.from(context);
	    	Iterator<ContentPage> itr = pages.iterator();
	   	 	while (	itr.hasNext()){
	   	 		ContentPage page  = itr.next();
	   	 		// The waiting list was just cleared, so this equals the child count and each page
	   	 		// is appended in order: the first page gets index 1, after the cover.
	   	 		int index = mThumbContainer.getChildCount() - mNotebookManager.waitingContentFiles.size(); 

	   	 		showthumb(page, index,context, inflater);
	   	 	}
	   	 	if (mIsEditingPages) {
				setPageSortHandleVisibility(true);
	   	 	}
    	}
    	addActionPage();
    	    
    	// With no pages only the cover shows; the action thumb returns when showthumb adds a page.
    	if (pages.size() == 0) {
    		mActionThumbView.setVisibility(View.GONE);
    	}
    	
    	// Each waiting file gets a placeholder before the action thumb and is registered for
    	// polling; the running-timer flag keeps this to one pending poll.
    	if (waitingContentFileNames != null) {
    		for (String name : waitingContentFileNames) {
    			startPageUploading(name, null);
    			uploadedContentFile(name);
    		}
    	}
	}
	/**
	 * Adds a placeholder thumb for a content file being processed, showing the given image if any.
	 * It does not register the file, so uploadedContentFile must follow for polling to pick it up.
	 */
	public void startPageUploading(String contentFileName, String thumbUrl) {
		Context context = getContext();
		ViewGroup thumb = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.notebook_page, mThumbContainer, 
				false);
		
		thumb.setTag(PAGE_THUMB_PREFIX_CONENT_FILE+contentFileName);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mThumbWidth, mThumbHeight);
		ImageView thumbView = (ImageView) thumb.findViewById(R.id.notebook_page_thumb);
		thumbView.setLayoutParams(lp);
		
		if (thumbUrl != null) {
			Pattern p = Pattern.compile("^https?:");
			Matcher m = p.matcher(thumbUrl);
			if (!m.find()) {
				thumbUrl = "file://"+thumbUrl;
			}
		}

		ImageLoader.getInstance().displayImage(thumbUrl, thumbView, mThumbImageOptions);
		 
		thumb.removeView(thumb.findViewById(R.id.notebook_page_sort_icon));
		
		thumb.setBackgroundColor(getResources().getColor(R.color.notebook_page_unselected));


		thumb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clickedThumb(v);
			}
		});
		// The placeholder goes just before the action thumb when that exists, else at the end; its
		// number label is the child index it takes.
		if (mActionThumbView != null) {
			setPageNumber(thumb, mThumbContainer.getChildCount()-1);
			mThumbContainer.addView(thumb, mThumbContainer.getChildCount()-1, mPageLayoutParams);
		} else {
			setPageNumber(thumb, mThumbContainer.getChildCount());
			mThumbContainer.addView(thumb, mThumbContainer.getChildCount(), mPageLayoutParams);
		}
		 
	}
	
	
	/**
	 * Registers a file for polling, ignoring duplicates, and restarts the backoff at the initial
	 * delay.
	 */
	public void uploadedContentFile(String contentFileName) {
		if (!mNotebookManager.waitingContentFiles.contains(contentFileName)) {
			mNotebookManager.waitingContentFiles.add(contentFileName);
		}

		mCurrentContentFileTimerDelay = CONTENT_FILE_TIMER_INITIAL_DELAY;
		scheduleWaitContentFile();
		
	}
	
	/**
	 * Counts every child, including the cover, placeholders and action thumb.
	 */
	public int size() {
		return mThumbContainer.getChildCount() ;
	}
	
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
	    	case R.id.notebook_thumb_list_move_area: {
    			return touchThumbMoveArea(v, event);
	    	}
	    	case R.id.notebook_thumb_list_scroll: {
	    		// Both branches return false, so the scroll view keeps its own scrolling during a
	    		// drag.
	    		if (mIsScrollThumbList) {
	    	    	Log.e("--------mIsScrollThumbList------1145---",String.valueOf(mIsScrollThumbList));
	    			
	    			return false;
	    		}
	    		return false;
	    	}
    	}

		return true;
	}

    /**
     * Finishes a removal reported by the listener. It reads moveIndex, which the garbage branch
     * set back to the thumb's original index, so it must run before cleanMoveData resets it.
     */
    final void clearUpRemoveProcess(boolean succ) {
		View v = mThumbContainer.getChildAt(moveIndex);
		if (v != null) {
    		// On failure the thumb hidden during the drag becomes visible again.
    		if (!succ) {
    			v.setVisibility(View.VISIBLE);
    			return;
    		}
			mThumbContainer.removeView(v);
    		// Counts real pages from the notebook manager, leaving out waiting files; at zero the
    		// action thumb is hidden, as in setPagesData.
    		int size = mNotebookManager.size() - mNotebookManager.waitingContentFileSize();
			if (size == 0) {
				if (mActionThumbView != null) {
		    		mActionThumbView.setVisibility(View.GONE);
				}
			}
			if (mCustomListener != null) {
				mCustomListener.afterRemovedPage();
			}
		}
    }
	
    /**
     * Undoes a reorder by moving the child at toIndex back to fromIndex.
     */
    final void cancelSort(int fromIndex, int toIndex) {
		View v = mThumbContainer.getChildAt(toIndex);
		if (v != null) {
			mThumbContainer.removeView(v);
			mThumbContainer.addView(v, fromIndex);
		}
    }
    /**
     * Sets each child's label to its own index from start onward; the last child is skipped only
     * when it is the action thumb.
     */
    final void resetPageNumbers(int start) {
	     int count = mThumbContainer.getChildCount();
		for (int i = start; i < count; i ++) {
			View pageView = mThumbContainer.getChildAt(i);
				if (i == count -1) {
					if (pageView != mActionThumbView) {
						setPageNumber(pageView, i);
					}

				} else {
					setPageNumber(pageView, i);
				}
		}
    }
    
    /**
     * Ends a drag by dropping the floating copy from the move area and clearing moveIndex; a
     * second call finds moveView null and changes nothing.
     */
    final void cleanMoveData() {	    
	    if (moveView != null) {
		    ViewGroup layout = (ViewGroup) mAq.id(R.id.notebook_thumb_list_move_area).getView();
		    layout.removeView(moveView);
	    }
	    moveView = null;
	    moveIndex = -1;
	    
	    
    }
	
    private boolean checkDragThumb() {
    	return (moveIndex >= 0 &&  moveView != null);
    }

	/**
	 * False when the notebook manager reports any narrow-down sticker types; null or an empty set
	 * allows sorting.
	 */
	private Boolean canSortPages() {
		HashSet<?> types = mNotebookManager.getStickerTypesForNarrowDown();
		if (types != null && types.size() != 0) {
			return false;
		}
		return true;
	}
	

	   

    /**
     * Builds the floating copy of a thumb, sized like the thumb's image and showing the same
     * bitmap; it reads the image as the thumb's first child.
     */
    private View createMovePageView(View view) {
		ViewGroup container = (ViewGroup) view;
    	ImageView previewView = (ImageView) container.getChildAt(0);
    	
    	
		ViewGroup movePage = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.notebook_page,
				(ViewGroup) mAq.id(R.id.notebook_thumb_list_move_area).getView(),
				false);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(previewView.getWidth(), previewView.getHeight());
		
		ImageView previewImageView = (ImageView) movePage.findViewById(R.id.notebook_page_thumb);


		previewImageView.setLayoutParams(lp);
		if (previewView.getDrawable() != null) {
			BitmapDrawable bmpDrawable = (BitmapDrawable) previewView.getDrawable();	        
	        if (bmpDrawable != null) {
	        	Bitmap bmp = bmpDrawable.getBitmap();
	        	if (bmp != null) {
	        		previewImageView.setImageBitmap(bmp);
	        	}
	        }
		}
		
		View sign = movePage.findViewById(R.id.notebook_page_sort_icon);
		sign.setVisibility(View.VISIBLE);

		movePage.setBackgroundColor(getResources().getColor(R.color.notebook_page_unselected));
		
		movePage.setLayoutParams(mPageLayoutParams);
    	
    	return movePage;
    }

    
    /**
     * Drives drag-to-sort and drag-to-delete from touches on the move area, using raw screen
     * coordinates throughout.
     */
    private Boolean touchThumbMoveArea(View v, MotionEvent event) {
    	if (mCustomListener == null) {
    		return false;
    	}
    	boolean handled = true;


    	View firstView = mThumbContainer.getChildAt(0);
    	int x = (int) event.getRawX();
		int y =  (int) event.getRawY();
	   	Rect rect = new Rect();
	    // Screen rectangle of the visible strip, used for hit tests and to convert screen y into
	    // the move area's frame.
	    mThumbContainer.getGlobalVisibleRect(rect);
    	
	    int index;
		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:// 当屏幕检测到第一个触点按下之后就会触发到这个事件。 
	           	Log.e("--------ACTION_DOWN---------","ACTION_DOWN");

    	    	// A new press during an active drag is left unhandled.
    	    	if (checkDragThumb()) {
    	    		handled = false;
    	    		break;
    	    	}

    	    	// The press is tested shifted down by the vertical margin, so touches up to that
    	    	// far above the strip count and the bottom margin's worth does not.
    	    	if (!rect.contains(x, y + mThumbMarginY))
    	    	{
				    return false;
    	    	}	    	    
			
				View desView = mThumbContainer.getChildAt(0);

				if (desView == null) {
					return false;
				}

				
				// Column width is a thumb's measured width plus both side margins, taken as equal.
				// The column under the finger is (scroll + x) / width: width 296, scroll 300 and x
				// 500 give 800 / 296 = 2, the second page.
				int desWidth = desView.getMeasuredWidth() + 2*((LayoutParams)desView.getLayoutParams()).leftMargin;
				int orignialScrollX = mAq.id(R.id.notebook_thumb_list_scroll).getView().getScrollX();
				index = (orignialScrollX + x)/desWidth;
				
				if (index >= 0) {
					// Placeholders and the action thumb cannot be dragged: with 7 children and 2
					// waiting, index 4 and above is refused.
					if (index >= mThumbContainer.getChildCount() - mNotebookManager.waitingContentFiles.size() -1) {
						index = 0;
						return false;
					}
				}
				

				ViewGroup container = (ViewGroup) mThumbContainer.getChildAt(index);
		    

			    if (container == null) {
			    	return false;
			    }
			   	Rect containerRect = new Rect();
			    container.getGlobalVisibleRect(containerRect);
			   	// Only the middle two thirds of the thumb's height start a drag; a sixth is
			   	// trimmed from the top and from the bottom.
			   	containerRect = new Rect(containerRect.left, containerRect.top+container.getHeight()/6, containerRect.right, 
			   					containerRect.bottom - container.getHeight()/6);
				if(containerRect.contains(x, y)){
			    	// The cover at index 0 cannot be dragged.
			    	if (index == 0) {
			    		return false;
			    	}
					
		    	    moveIndex = index;
		    	    mOffsetX = x;
		   		 	mOffsetY = y;
		    	    
		    	    Rect mCurrentWindowsRect =new Rect();
		    	    container.getGlobalVisibleRect(mCurrentWindowsRect);
		   		 	mCurrentX = mCurrentWindowsRect.left;
		   		 	mCurrentY = mCurrentWindowsRect.top;
		    	    
		   			// The copy starts invisible and appears only on the first move, so a plain tap
		   			// leaves nothing drawn.
		   			moveView = createMovePageView(container);
		   			
		   			moveView.setBackgroundColor(getResources().getColor(R.color.notebook_page_selected));
		   			// The starting index is kept in the tag so release can tell whether the thumb
		   			// moved and can undo it.
		   			moveView.setTag(moveIndex);
		    	    moveView.setVisibility(View.INVISIBLE);


	   				((ViewGroup) mAq.id(R.id.notebook_thumb_list_move_area).getView()).addView(moveView);
	   				mIsScrollThumbList = false;
	    	    	Log.e("--------mIsScrollThumbList-----563----",String.valueOf(mIsScrollThumbList));
				}
		    	    
				break;   
			case MotionEvent.ACTION_CANCEL://触摸终止  
				Log.e("--------ACTION_CANCEL---------","ACTION_CANCEL");
				break;
			case MotionEvent.ACTION_MOVE: 
				Log.e("--------ACTION_MOVE---------","ACTION_MOVE"); 


				// Column under the finger, computed as on press.
				int scrollWidth = firstView.getMeasuredWidth() + 2*((LayoutParams)firstView.getLayoutParams()).leftMargin;
				int originalScrollX = mAq.id(R.id.notebook_thumb_list_scroll).getView().getScrollX();
				index = (originalScrollX + x)/scrollWidth;
				
				if (checkDragThumb()) {
				
					// The real thumb is hidden while the copy follows the finger, each move
					// shifting it by the change since the previous event.
					mThumbContainer.getChildAt(moveIndex).setVisibility(View.INVISIBLE);
					moveView.setVisibility(View.VISIBLE);
					
					int deltaX  = x - mOffsetX; 
			    	int deltaY = y - mOffsetY; 
			    
			    	mCurrentX += deltaX;
			    	mCurrentY += deltaY;
			    
				    mOffsetX = x; 
				    mOffsetY = y; 
					
		    	    View garbage =  mAq.id(R.id.notebook_tab_pages_garbage).getView();
		    	    
					// Screen y becomes move-area y by subtracting the strip's screen top and
					// adding the garbage area's height.
					moveView .layout(mCurrentX, mCurrentY - rect.top+ garbage.getHeight()
								, mCurrentX + moveView.getWidth(), mCurrentY - rect.top + garbage.getHeight()+ moveView.getHeight());
					if (canSortPages()) {
						if (rect.contains(x, y) && mThumbContainer.getChildAt(0) == null) {
							handled = true;
						}
					}
				} else {
					// Without a drag, moveIndex follows the finger, so the reorder below is
					// skipped.
					moveIndex = index;
				}
				
				// When the finger enters another column before the first placeholder, the hidden
				// thumb itself moves there so the strip shows the new order at once. Dragging from
				// 2 into column 3 swaps pages 2 and 3.
				if (moveIndex != index) {
					if (index < mThumbContainer.getChildCount() - mNotebookManager.waitingContentFiles.size()-1) {
						if (moveIndex != -1) {
				    		View view = mThumbContainer.getChildAt(moveIndex);
				    		mThumbContainer.removeViewAt(moveIndex);
					        mThumbContainer.addView(view, index);
					        moveIndex = index;
				    	}
						
					}
				}
		    
				
				break;
			case MotionEvent.ACTION_UP: 
				Log.e("--------ACTION_UP---------","ACTION_UP"); 

				
				Rect garbageRect = new Rect();
				View garbage = mAq.id(R.id.notebook_tab_pages_garbage).getView();
				garbage.getGlobalVisibleRect(garbageRect);
				// A release over the garbage leaves the drag state in place for the removal after
				// the switch.
				if (garbageRect.contains(x,y)) {
					garbage.performClick();
				} else if (moveView != null) {
					mIsScrollThumbList = true;
			    	Log.e("--------mIsScrollThumbList-------671--",String.valueOf(mIsScrollThumbList));
					
					
					// If the slot changed, the listener is asked to persist the sort and calls
					// back with the outcome.
					int oldIndex = (Integer) moveView.getTag();
					if (moveIndex != oldIndex ) {
						mCustomListener.requirePageSort(oldIndex, moveIndex, new PageSortCallback() {
	
			    			@Override 
			    			public void callback(int oldIndex, int newIndex, boolean succ,
			    					ContentResponse response) {
								
			    				// Success with a response hands the new page data to the listener;
			    				// failure puts the thumb back at its old slot.
			    				if (succ && response != null) {
			    					cleanMoveData();
			    					mCustomListener.changedPagesData(response);
			    				} else {
			    					if (!succ) {
				    					cancelSort(oldIndex, newIndex);
			    						cleanMoveData();
			    					}
			    				}
			    				mCustomListener.afterSortPage(newIndex);
		    					cleanMoveData();
			    				// Moving right shifts the pages between the two slots left by one,
			    				// so labels are renumbered from the old slot.
			    				if (oldIndex < newIndex) {
				    				resetPageNumbers(oldIndex);
			    				}
							}
						
						});
					}
					// Released at its own slot too, the thumb shows again and the drag ends.
					View view = mThumbContainer.getChildAt(moveIndex);
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					cleanMoveData();
				}

		    	break;
		}
		
    	// Handles a release over the garbage area while a drag is still held; every other release
    	// ended the drag inside the switch.
    	Rect garbageRect = new Rect();
		View garbage = mAq.id(R.id.notebook_tab_pages_garbage).getView();
		garbage.getGlobalVisibleRect(garbageRect);
		if (event.getAction() == MotionEvent.ACTION_UP && checkDragThumb()) {
			View view = mThumbContainer.getChildAt(moveIndex);
			if (garbageRect.contains(x,y)) {
				// The pages have not moved: the dragged thumb goes back to its place in the strip
				// and that page is the one removed.
				int oldIndex = (Integer) moveView.getTag();
				cancelSort(oldIndex, moveIndex);
				moveIndex = oldIndex;
				// The listener is asked to remove the page at its original index; the thumb stays
				// hidden until the callback removes it or, on failure, shows it again.
				mCustomListener.requirePageRemove(moveIndex, new PageRemoveCallback() {

		    			@Override
		    			public void callback(int index, boolean succ) {

		    				clearUpRemoveProcess(succ);
		    				cleanMoveData();

		    				if (succ) {
		    					// After a removal the following thumbs move down one slot, so
		    					// labels are renumbered from the removed index.
		    					resetPageNumbers(index);
		    				}

						}

					});
				// Meanwhile the floating copy fades out and is hidden when the animation ends,
				// unless cleanMoveData has already dropped it.
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.remove_notebook_page);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {

						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {

						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if (moveView != null) {
							moveView.setVisibility(View.GONE);			    	    	

						}

						
					}
				});
				if (moveView != null) {
					moveView.startAnimation(fadeOutAnimation);
				}
			}
		}

		// Apart from the early returns, the result is false only for a press that arrives during
		// an active drag.
		return handled;
	}

	
	public void setOnChangedPageControllerViewListener(
			OnChangedPageControllerViewListener l) {
		mCustomListener = l;
		
	}

	/**
	 * Receives page selection, sort and remove requests. requirePageSort and requirePageRemove
	 * must call their callback with the outcome, since the dragged thumb stays hidden or moved
	 * until then.
	 */
	public interface OnChangedPageControllerViewListener extends EventListener {
		public void requireShowNarrowDownPages();

		public void requirePageSort(int from, int to, PageSortCallback callback);

		public void requirePageRemove(int removedIndex, PageRemoveCallback callback);

		public void onSelectPage(int selected_index);

		public void requireNotifyPageDataSetChanged();

		public void changedPagesData(ContentResponse response);

		public void afterRemovedPage();

		public void afterSortPage(int new_index);

		public void addedNewPages(List<ContentPage> newPages);
	}

}
