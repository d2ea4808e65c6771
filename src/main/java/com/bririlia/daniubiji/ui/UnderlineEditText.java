/*
 * Draws an edit field's underline as a bottom edge plus short upward ticks at each end, on top of
 * the normal text drawing. Stroke widths and tick height are fixed in dp and turned into pixels
 * once in initializeView, which every constructor calls after super, so onDraw always finds the
 * fields set.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.EditText;

import com.bririlia.daniubiji.R;

public class UnderlineEditText extends EditText {
	
	private Paint mLinePaint;
	private Paint mSelectedLinePaint;
	private int mSideLineHeight;
	
	public UnderlineEditText(Context context) {
		super(context);
		initializeView();
	}
	
	public UnderlineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView();
	}
	
	public UnderlineEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeView();
	}

	/**
	 * Converts dp using the screen density. At density 2.0 the 3 dp and 4 dp strokes become 6 and
	 * 8 pixels and the tick height 12 pixels, each truncated by the int cast.
	 */
	private void initializeView() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		mLinePaint = new Paint();
		mLinePaint.setColor(getResources().getColor(R.color.edittext_underline));
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics));
		
		mSelectedLinePaint = new Paint();
		mSelectedLinePaint.setColor(getResources().getColor(R.color.edittext_underline_selected));
		mSelectedLinePaint.setStyle(Paint.Style.STROKE);
		mSelectedLinePaint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, metrics));

		mSideLineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, metrics);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// the selected style is drawn whether focused or not
		Paint linePaint = this.mSelectedLinePaint;
		
		// The canvas is already shifted by the scroll offset, so adding scrollX keeps the end
		// ticks at the visible edges when text scrolls sideways; with scrollX 50 and width 300 the
		// right tick sits at x 350.
		int scrollX = getScrollX();
		int width = scrollX + getWidth();
		int height = getHeight();
		canvas.drawLine(0, height, width, height, linePaint); // bottom
		canvas.drawLine(scrollX, height, scrollX, height-mSideLineHeight, linePaint); // left
		canvas.drawLine(width, height, width, height-mSideLineHeight, linePaint); // right
	}
}
