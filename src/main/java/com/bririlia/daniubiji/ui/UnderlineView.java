/*
 * Draws a frame open at the top, made of a bottom line and full-height left and right lines along
 * the view's own bounds. The 3 dp stroke width is converted to pixels once at construction.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.bririlia.daniubiji.R;

public class UnderlineView extends View {
	
	private Paint mLinePaint;
	
	public UnderlineView(Context context) {
		super(context);
		initializeView();
	}
	
	public UnderlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView();
	}
	
	public UnderlineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeView();
	}

	private void initializeView() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		mLinePaint = new Paint();
		mLinePaint.setColor(getResources().getColor(R.color.edittext_underline));
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint linePaint = this.mLinePaint;
		
		// No scroll offset is added, so the lines follow the view's fixed bounds, and the side
		// lines run from y 0 to the full height.
		int width = getWidth();
		int height = getHeight();
		canvas.drawLine(0, height, width, height, linePaint); // bottom
		canvas.drawLine(0, 0, 0, height, linePaint); // left
		canvas.drawLine(width, 0, width, height, linePaint); // right
	}
}
