/*
 * Overlay that either shows a loading spinner, shows a reload panel, or hides itself completely,
 * as selected by setState. Tapping the reload button is passed to an optional
 * OnFullProgressViewListener, so the owner decides what reloading means.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bririlia.daniubiji.R;

import java.util.EventListener;

public class FullProgressView extends FrameLayout
        implements View.OnClickListener {
    private static final String TAG = "FullProgressView";
    public static final int STATE_NONE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_RELOAD = 2;

    private OnFullProgressViewListener mCustomListener;

    public FullProgressView(Context context) {
        super(context);
        initializeView(context);

    }

    public FullProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);

    }

    public FullProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initializeView(context);

    }

    private void initializeView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.full_progress_view, this);
        Log.d(TAG, "FullProgressView:");

        findViewById(R.id.full_progress_view_reload_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.full_progress_view_reload_button:
                // With no listener registered, a tap on reload has no effect.
                if (mCustomListener != null) {

                    mCustomListener.tappedReloadButton();
                }
                break;
        }
    }

    public void setOnFullProgressViewListener(OnFullProgressViewListener listener) {
        mCustomListener = listener;
    }

    /**
     * RELOAD and LOADING each swap the two inner children and also make the whole view visible
     * again, which undoes an earlier STATE_NONE. Any other value leaves the view unchanged.
     */
    public void setState(int state) {
        switch (state) {
            case STATE_RELOAD:
                findViewById(R.id.full_progress_view_progress_bar).setVisibility(View.GONE);
                findViewById(R.id.full_progress_view_reload).setVisibility(View.VISIBLE);
                setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                findViewById(R.id.full_progress_view_progress_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.full_progress_view_reload).setVisibility(View.GONE);
                setVisibility(View.VISIBLE);
                break;
            case STATE_NONE:
                setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Implemented by the owner to react to the reload button.
     */
    public interface OnFullProgressViewListener extends EventListener {
        public void tappedReloadButton();
    }
}
