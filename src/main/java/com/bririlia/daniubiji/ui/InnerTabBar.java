/*
 * Horizontal bar of equal-width tab buttons built from a list of titles. Each button stores its
 * index as a string tag. A click parses that tag and calls selectTab, which notifies the listener
 * and marks only that child as selected.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bririlia.daniubiji.R;

import java.util.EventListener;
import java.util.List;

public class InnerTabBar extends LinearLayout
        implements View.OnClickListener {
    private static final String TAG = "InnerTabBar";

    private OnChangedInnerTabBarListener mCustomListener;

    /**
     * Only the XML constructor exists; the children it inflates are replaced as soon as setTitles
     * runs.
     */
    public InnerTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.inner_tab_bar, this);
        Log.d(TAG, "InnerTabBar:");

    }

    @Override
    public void onClick(View v) {
        // Only views with a tag are treated as tabs; the tag is parsed back to the index that
        // setTitles assigned.
        if (v.getTag() != null) {
            int index = Integer.valueOf((String)v.getTag());
            selectTab(index);
        }
    }

    /**
     * The listener is notified before selection changes, and also when this is called from code.
     * An index outside the child range notifies the listener and deselects every tab.
     */
    public void selectTab(int index) {
        if (mCustomListener != null) {
            mCustomListener.clickedInnerTabBarButton(index);
        }

        for (int i = 0, size = getChildCount(); i < size; i++) {
            View item = getChildAt(i);
            if (i == index) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
    }

    public void setOnChangedInnerTabBarListener(OnChangedInnerTabBarListener listener) {
        mCustomListener = listener;
    }

    /**
     * An index at or past the child count is ignored.
     */
    public void setTitle(int index, String title) {
        if (index < getChildCount()) {
            Button view = (Button)getChildAt(index);
            view.setText(title);
        }
    }

    /**
     * Each button gets width 0 and weight 1, so the buttons split the width evenly; with three
     * titles, each gets a third and carries a tag of "0", "1" or "2".
     */
    public void setTitles(List titles) {
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        int size = titles.size();
        for (int i = 0; i < size; i++) {
            // Inflating without attaching lets the item be set up before addView adds it in order.
            Button item = (Button)inflater.inflate(R.layout.inner_tab_bar_item, this, false);
            item.setText((CharSequence)titles.get(i));
            item.setTag(String.valueOf(i));
            item.setLayoutParams(params);
            item.setOnClickListener(this);
            addView(item);
        }
    }

    public interface OnChangedInnerTabBarListener extends EventListener {
        public abstract void clickedInnerTabBarButton(int tabIndex);
    }
}
