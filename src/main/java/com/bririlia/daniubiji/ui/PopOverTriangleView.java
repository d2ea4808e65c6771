/*
 * Draws a filled triangle pointing up, with its base along the bottom edge and its apex at the top
 * center, in a color from resources. It is set not clickable, so it does not take clicks itself.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bririlia.daniubiji.R;

public class PopOverTriangleView extends View {
    private Paint mPaint;
    private Path mPath;

    public PopOverTriangleView(Context context) {
        super(context);
        initializeView(context);
    }

    public PopOverTriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    public PopOverTriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initializeView(context);
    }

    private void initializeView(Context context) {

        setClickable(false);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.black_bg_alpha_dark));

        mPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Rebuilt on each draw from the current measured size, so it follows resizing; reset keeps
        // earlier outlines from piling up, e.g. a 20x10 view gives corners (0,10), (20,10) and
        // (10,0), which the default fill style closes.
        mPath.reset();
        mPath.moveTo(0, getMeasuredHeight());
        mPath.lineTo(getMeasuredWidth(), getMeasuredHeight());
        mPath.lineTo(getMeasuredWidth() / 2, 0);

        canvas.drawPath(mPath, mPaint);
    }

}
