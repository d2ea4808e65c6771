/*
 * A horizontal strip of page thumbnails that holds only a sliding window of child views built by
 * HorizontalScrollViewAdapter, rather than one view per page. initDatas fills the first window
 * starting at position 0. As the user drags, onTouchEvent calls loadNextImg or loadPreImg. These
 * drop a view at one end, build the neighbouring page at the other end and shift the scroll offset
 * to make up for the moved content. mFristIndex and mCurrentIndex hold the adapter positions of
 * the first and last views in the window, and mViewPos maps each live child to its position so
 * that taps can be reported by position.
 */
package com.bririlia.daniubiji.notebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class MyHorizontalScrollView extends HorizontalScrollView implements View.OnClickListener {
	private static final String TAG = "MyHorizontalScrollView";
	private HorizontalScrollViewAdapter mAdapter;
	private int mScreenWitdh;
	private ViewGroup mCoverThumbView;
	private int mThumbWidth;
	private int mThumbHeight;
	private int mThumbMarginX;
	private int mThumbMarginY;
	private DisplayImageOptions mThumbImageOptions;
	private LinearLayout.LayoutParams mPageLayoutParams;
	private String mCoverThumbUrl;
	private View mFirstView;
	private AQuery mAq;
	/**
	 * 指定放child了的容器
	 */
	private LinearLayout mThumbContainer;
	/**
	 * Maps each child view now in the container to its adapter position. Every add or remove of a
	 * child also updates this map.
	 */
	private Map mViewPos = new HashMap();

	public interface CurrentImageChangeListener
	{
		void onCurrentImgChanged(int position, View viewIndecate);
	}

	public interface OnItemClickListener
	{
		void onClick(View view, int position);
	}

	private CurrentImageChangeListener mListener;
	private OnItemClickListener mOnClickListener;

	/**
	 * 屏幕中显示的child个数
	 */
	private int mCountOneScreen;
	/**
	 * The adapter position of the last view in the window; mFristIndex holds the position of the
	 * first.
	 */
	private int mCurrentIndex;
	private int mFristIndex;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		mScreenWitdh = outMetrics.widthPixels;

        mThumbImageOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_page_empty_thumb)
        .showImageOnFail(R.drawable.ic_page_empty_thumb)
        .cacheInMemory(true).cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565).build();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mScreenWitdh = metrics.widthPixels;
		// The thumb width is a quarter of the screen width on phones and a sixth on tablets. On a
		// 1080 px phone this gives 270 px, a height of 270*548/400 = 369 px after truncation, side
		// margins of 13 px and top and bottom margins of 52 px.
		int columnCount = AppUtils.isTablet(context) ? 6 : 4;
		mThumbWidth = mScreenWitdh / columnCount;
		mThumbHeight = (int)(mThumbWidth * 548 / 400.0f);
		mThumbMarginX = (int)(mThumbWidth * 0.05f);
		mThumbMarginY = mThumbMarginX * 4;
		mPageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mPageLayoutParams.setMargins(mThumbMarginX, mThumbMarginY, mThumbMarginX, mThumbMarginY);

		mAq = new AQuery(this);
		mThumbContainer = (LinearLayout) mAq.id(R.id.notebook_thumb_list).getView();
		// The window size is the number of whole thumbs that fit across the screen plus two, or
		// plus one if none fit. With a 1080 px screen and 270 px thumbs, that is 4 + 2 = 6 views.
		this.mCountOneScreen = (this.mScreenWitdh / this.mThumbWidth == 0) ? this.mScreenWitdh / this.mThumbWidth + 1 : this.mScreenWitdh / this.mThumbWidth + 2;

	}

	/**
	 * 初始化数据源
	 * 
	 * @param mAdapter
	 */
	public void initDatas(HorizontalScrollViewAdapter mAdapter) {
		this.mAdapter = mAdapter;
		
		// The adapter must hold at least mCountOneScreen pages, because getView indexes its list
		// directly.
		initFirstScreenChildren(mCountOneScreen);

	}

	/**
	 * 加载第一屏的child
	 */
	public void initFirstScreenChildren(int countOneScreen) {
		// Re-reads the first child, so the strip's single child must be the LinearLayout. All
		// existing children and their position entries are dropped before the window is rebuilt
		// from position 0.
		mThumbContainer = (LinearLayout)this.getChildAt(0);
		mThumbContainer.removeAllViews();
		mViewPos.clear();
		for (int i = 0; i < countOneScreen; i++) {
			View view = mAdapter.getView(i, null, mThumbContainer);
			view.setOnClickListener(this);

			mThumbContainer.addView(view);

			mViewPos.put(view, i);

			mCurrentIndex = i;
		}

		if (mListener != null) {
			notifyCurrentImgChanged();
		}
	}

	/**
	 * Slides the window one page to the right, and returns early once the last adapter position is
	 * already loaded. With 10 pages and a window of 6 over positions 0 to 5, four calls move it to
	 * 4 to 9, and later calls return without change.
	 */
	protected void loadNextImg() {
		// 数据源的position
		if (mCurrentIndex == mAdapter.getCount() - 1) {
			return;
		}
		
		// 移除第0个，并且把第一个号页面位置设置为0
		this.scrollTo(0, 0);
		mViewPos.remove(mThumbContainer.getChildAt(0));
		mThumbContainer.removeViewAt(0);
		this.mCurrentIndex++;
		View v = mAdapter.getView(mCurrentIndex, null, mThumbContainer);
		v.setOnClickListener(this);
		mThumbContainer.addView(v);
		mViewPos.put(v, mCurrentIndex);
		mFristIndex++;
		if (this.mListener != null) {
			notifyCurrentImgChanged();
		}

	}

	/**
	 * Slides the window one page to the left, and stops when the first loaded position is already
	 * 0.
	 */
	protected void loadPreImg() {
		// 得到第一个显示的view的position，如果已经是0了，表示已经是第一个，直接return
		if (mFristIndex == 0)
			return;
		// This is the position just before the window, since the window holds mCountOneScreen
		// views ending at mCurrentIndex. With a window of 6 over positions 4 to 9, it is 3.
		int index = mCurrentIndex - mCountOneScreen;
		if (index < 0) {
			return;
		}

		int lastChildId = mThumbContainer.getChildCount() - 1;
		
		mViewPos.remove(mThumbContainer.getChildAt(lastChildId));
		mThumbContainer.removeViewAt(lastChildId);
		
		View view = mAdapter.getView(index, null, mThumbContainer);
		mViewPos.put(view, index);
		
		mThumbContainer.addView(view, 0);
		view.setOnClickListener(this);
		
		// Inserting a view at the front pushes the content right by one thumb, so the offset moves
		// right by mThumbWidth to make up for it.
		this.scrollTo(mThumbWidth, 0);
		
		this.mCurrentIndex--;
		this.mFristIndex--;
		
		if (mListener != null) {
			notifyCurrentImgChanged();
		}
	}

	/**
	 * 通知接口当前展示的图是哪一张
	 */
	public void notifyCurrentImgChanged() {
		// Every thumb is reset to the unselected colour before the listener gets the window's
		// first position and first view. mListener is used here without a check, so it must be set
		// first; the internal callers test it before calling.
		for (int i = 0; i < mThumbContainer.getChildCount(); i++) {
			mThumbContainer.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.notebook_page_unselected));
		}
		mListener.onCurrentImgChanged(mFristIndex, mThumbContainer.getChildAt(0));
	}

	@Override
	public void onClick(View v) {
		if (mOnClickListener != null) {
			// A tap first clears every thumb to white, then reports the tapped view and its
			// position from mViewPos. With no item listener set, a tap does nothing.
			for (int i = 0; i < mThumbContainer.getChildCount(); i++) {
				mThumbContainer.getChildAt(i).setBackgroundColor(Color.WHITE);
			}
			mOnClickListener.onClick(v, (Integer) mViewPos.get(v));
		}
		
	}

	/**
	 * 设置回调接口
	 * 
	 * @param onClickListener
	 */
	public void setOnItemClickListener(OnItemClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

	/**
	 * 设置回调接口
	 * 
	 * @param listener
	 */
	public void setCurrentImageChangeListener(CurrentImageChangeListener listener) {
		this.mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Refreshes the container reference from the first child on each measure pass.
		mThumbContainer = (LinearLayout)this.getChildAt(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Only drag moves shift the window. An offset of at least one thumb width loads the
			// next page, and an offset of exactly 0 loads the previous one. Both checks use the
			// offset read before either load, so with a positive thumb width they cannot both fire
			// for the same event.
			int scrollX = getScrollX();

			if (scrollX >= mThumbWidth) {
				// 如果当前scrollX为itemWidth，说明向左滚动了一个item的宽度

				loadNextImg();
			}
			if (scrollX == 0) {
				// 已经到达第一个，需要再向前滚动
				loadPreImg();
			}

			break;

		case MotionEvent.ACTION_UP:

			break;
		}

		// The event is always passed on, so normal scrolling goes on as well.
		return super.onTouchEvent(ev);
	}

	/**
	 * Builds a page cell for mCoverThumbUrl with its thumb sized mThumbWidth by mThumbHeight,
	 * removes its sort icon and appends it to the container with the page margins.
	 */
	private void addCoverPage() {
		mCoverThumbView = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.notebook_page, mThumbContainer, false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.mThumbWidth, this.mThumbHeight);
		ImageView coverThumb = (ImageView)mCoverThumbView.findViewById(R.id.notebook_page_thumb);
		coverThumb.setLayoutParams(layoutParams);
		ImageLoader.getInstance().displayImage(this.mCoverThumbUrl, coverThumb, mThumbImageOptions);
		mCoverThumbView.removeView(mCoverThumbView.findViewById(R.id.notebook_page_sort_icon));
		mCoverThumbView.setBackgroundColor(getResources().getColor(R.color.notebook_page_unselected));
		mThumbContainer.addView(mCoverThumbView, mPageLayoutParams);
	}

}
