package com.bririlia.daniubiji.notebook.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

/**
 * Tags tab of the notebook viewer. So far only what the viewer calls: the tag list, the tag input
 * and the requests come with the tag screen.
 */
public class NotebookTagControllerView extends LinearLayout {
    private int mContentId;
    private Activity mParentActivity;
    private boolean mTagEditPermission;
    private OnTagControllerViewListener mCustomListener;

    public NotebookTagControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int contentId, Activity parentActivity) {
        this.mContentId = contentId;
        this.mParentActivity = parentActivity;
    }

    public void setTagEditPermission(boolean tagEditPermission) {
        this.mTagEditPermission = tagEditPermission;
    }

    public void setOnTagControllerViewListener(OnTagControllerViewListener listener) {
        this.mCustomListener = listener;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService("input_method");
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public interface OnTagControllerViewListener {
        void tagItemTapped(String tagName);
    }
}
