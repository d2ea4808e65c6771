/*
 * Arranges a scrollable row of page tabs and two fixed tabs in a horizontal LinearLayout; the
 * pager's adapter, cast to CustumTabProvider, supplies every tab view. setViewPager builds
 * everything and adds a page listener. From then on, pager selection drives selectTab and tab taps
 * drive the pager, so both stay in step along one path. Each page tab carries its index as its
 * view tag, and onClick reads it back.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EventListener;

/**
 * A horizontal strip of tabs bound to a ViewPager: one tab per page, scrolling sideways when they
 * do not fit, then a settings tab and a search tab that stay at the right end. Tapping a page tab
 * shows its page; paging marks its tab. The pager's adapter, a CustumTabProvider, gives each
 * tab's view, its colours and the two extra tabs.
 */
public class PagerSlidingTabStrip extends LinearLayout implements View.OnClickListener {

	/**
	 * Implemented by the pager's adapter to draw its own tabs.
	 */
	public interface CustumTabProvider {
		public int getColor(int index);
		public int getSelectedColor(int index);
		public View getCustomView(int index);
		public View getSettingsTabView();
		public View getSearchTabView();
	}

	/**
	 * Receives taps on the settings and search tabs.
	 */
	public interface OnExtraTabListener extends EventListener {
		public void tappedSearchTab();
		public void tappedSettingsTab();
	}

	/**
	 * Scrolls mTabsContainer and takes all the width the two extra tabs leave.
	 */
	private HorizontalScrollView mScrollView;
	private LinearLayout mTabsContainer;
	private View mSettingsTab;
	private View mSearchTab;
	private ViewPager mPager;
	private CustumTabProvider mProvider;
	private OnExtraTabListener mExtraTabListener;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mScrollView = new HorizontalScrollView(context);
		mScrollView.setHorizontalScrollBarEnabled(false);
		// Stretches the tab row to at least the visible width when the tabs are narrower than it.
		mScrollView.setFillViewport(true);
		mTabsContainer = new LinearLayout(context);
		mScrollView.addView(mTabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// Zero width with weight 1 gives the scroller whatever space the fixed tabs leave.
		addView(mScrollView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public void setOnExtraTabListener(OnExtraTabListener listener) {
		mExtraTabListener = listener;
	}

	/**
	 * Builds the tabs from the pager's adapter, so the adapter must be set first.
	 */
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		// An adapter that does not implement CustumTabProvider fails this cast with a
		// ClassCastException.
		mProvider = (CustumTabProvider) pager.getAdapter();

		mTabsContainer.removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			View tab = mProvider.getCustomView(i);
			// onClick reads this index tag to choose the page.
			tab.setTag(Integer.valueOf(i));
			tab.setOnClickListener(this);
			mTabsContainer.addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}

		// The previous extra tabs are removed before new ones are added, so repeated calls do not
		// stack copies.
		removeView(mSettingsTab);
		removeView(mSearchTab);
		mSettingsTab = mProvider.getSettingsTabView();
		mSettingsTab.setOnClickListener(this);
		// Added after the scroll view, so the settings tab and then the search tab sit to its
		// right.
		addView(mSettingsTab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		mSearchTab = mProvider.getSearchTabView();
		mSearchTab.setOnClickListener(this);
		addView(mSearchTab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Marks the current page straight away, since the listener fires only on later changes.
		selectTab(pager.getCurrentItem());
	}

	/**
	 * The selected tab is filled with its full colour and white text; the others keep the
	 * provider's pale colour with text in the full colour. It is then scrolled into view.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			View tab = mTabsContainer.getChildAt(i);
			// setSelected also lets tab views use selected-state drawables alongside the colours
			// set here.
			tab.setSelected(i == position);
			tab.setBackgroundColor(i == position ? mProvider.getSelectedColor(i) : mProvider.getColor(i));
			if (tab instanceof TextView) {
				((TextView) tab).setTextColor(i == position ? Color.WHITE : mProvider.getSelectedColor(i));
			}
		}
		// getChildAt gives null for an out-of-range position, so an empty pager skips the scroll.
		final View selected = mTabsContainer.getChildAt(position);
		if (selected != null) {
			// Posted so the scroll runs after layout, when getLeft and getWidth hold real values.
			mScrollView.post(new Runnable() {
				@Override
				public void run() {
					// Centres the tab. A 100-wide tab at left 400 in a 300-wide scroller scrolls
					// to 400 - (300 - 100) / 2 = 300, leaving 100 on each side; smoothScrollTo
					// clamps targets below 0 or past the end.
					mScrollView.smoothScrollTo(selected.getLeft() - (mScrollView.getWidth() - selected.getWidth()) / 2, 0);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mSettingsTab) {
			if (mExtraTabListener != null) {
				mExtraTabListener.tappedSettingsTab();
			}
		} else if (v == mSearchTab) {
			if (mExtraTabListener != null) {
				mExtraTabListener.tappedSearchTab();
			}
		} else {
			// Any other view is a page tab, so its tag holds an Integer index.
			mPager.setCurrentItem(((Integer) v.getTag()).intValue());
		}
	}
}
