/*
 * Shows one selectable row: a label, a text field for the chosen name, and a separate item object
 * that stands for the choice. The field's original hint and hint color are captured at inflate
 * time so that clearError can restore them after setError replaces them with a message in error
 * color. A loading view can be laid over the row and is found again by its tag.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

public class SelectItemView extends RelativeLayout {

    private final static String TAG = "SelectItemView";

    /**
     * findViewWithTag compares tags with equals, so this Integer matches by value.
     */
    private static final Integer VIEW_TAG_LOADING_INDICATOR = 1000;

    /**
     * Null means no selection; hasItem and the host's getters rely on this.
     */
    private Object mItem;
    private CharSequence mDefaultHint;
    private int mDefaultHintColor;

    public SelectItemView(Context context) {
        super(context);

        initializeView(context);
    }

    public SelectItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initializeView(context);
    }

    public SelectItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        initializeView(context);
    }

    private void initializeView(Context context) {

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.select_item_view, this);
        Log.d(TAG, "SelectItemView:");

        TextView textView = (TextView) findViewById(R.id.select_item_text);
        // Captured once, before any setError call can change them.
        mDefaultHint = textView.getHint();
        mDefaultHintColor = textView.getHintTextColors().getDefaultColor();
    }

    public void clearError() {
        TextView textView = (TextView) findViewById(R.id.select_item_text);
        textView.setHintTextColor(mDefaultHintColor);
        textView.setHint(mDefaultHint);
    }

    public Object getItem() {
        return mItem;
    }

    public String getItemText() {
        TextView textView = (TextView) findViewById(R.id.select_item_text);
        return textView.getText().toString();
    }

    public boolean hasItem() {
        return mItem != null;
    }

    public void hideLoadingIndicator() {
        // Removes the first tagged view found, so after two showLoadingIndicator calls one hide
        // leaves one indicator in place.
        View viewToRemove = findViewWithTag(VIEW_TAG_LOADING_INDICATOR);
        removeView(viewToRemove);
    }

    public void setError(String errorMsg) {
        // Clearing the item makes hasItem false, so an error also drops the current choice.
        mItem = null;
        TextView textView = (TextView) findViewById(R.id.select_item_text);
        textView.setText("");
        textView.setHintTextColor(getContext().getResources().getColor(R.color.font_form_error));
        textView.setHint(errorMsg);
    }

    /**
     * Item and text are set independently; callers clear a row with a null item and empty text.
     */
    public void setItem(Object item, String text) {

        mItem = item;

        TextView textView = (TextView) findViewById(R.id.select_item_text);
        textView.setText(text);
    }

    public void setLabel(String label) {
        TextView textView = (TextView) findViewById(R.id.select_item_label);
        textView.setText(label);
    }

    public void showLoadingIndicator() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Not attached here, so that addView below can give it its own layout params.
        View loadingView = inflater.inflate(R.layout.progress_bar_tag_item, this, false);

        loadingView.setTag(VIEW_TAG_LOADING_INDICATOR);
        loadingView.setEnabled(false);

        // Uses the row's current height, which is 0 before the view has been laid out.
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, getHeight()));

    }
}
