/*
 * Draws one dot per adapter page, centred across the view, with the view's height setting the dot
 * size. Nothing is drawn until a pager with an adapter is bound.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots under a ViewPager: one circle per page, the current page's filled dark.
 */
public class CircleIndicator extends View {
	private ViewPager mViewPager;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Redraws on every page change of the pager.
	 */
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) return;

		int count = mViewPager.getAdapter().getCount();
		// For height 20, width 100 and 3 pages: radius 5, step 20, first centre (100 - 40) / 2 =
		// 30, so the centres fall at 30, 50 and 70.
		float radius = getHeight() / 4f;
		float step = radius * 4;
		float x = (getWidth() - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++) {
			mPaint.setColor(i == mViewPager.getCurrentItem() ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(x + step * i, getHeight() / 2f, radius, mPaint);
		}
	}
}
