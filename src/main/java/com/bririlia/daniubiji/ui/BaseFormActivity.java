/*
 * Provides a base form screen. onCreate installs a layout with a navigation header, a main area
 * and a progress view, and subclasses then inflate their form into the main area with
 * setFormMainView. Header button clicks reach the empty listener methods, which subclasses
 * override. setFormProgress switches the progress view and the header's right buttons together,
 * and setValidationError writes per-field server messages into mapped TextViews.
 * needCloseConfirmDialog makes finish ask for confirmation first, and forceFinish closes without
 * asking.
 */
package com.bririlia.daniubiji.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @name BaseFormActivity.java
 * @description フォーム入力画面を実装したActivityをこのクラスに継承
 */
public class BaseFormActivity extends BaseActivity implements NavigationBarListener {
	final static private String TAG = "BaseFormActivity";
	private FlatNavigationBar mHeader;
    private ViewGroup mMainContainer;
    /**
     * Set through needCloseConfirmDialog; while true, finish shows a confirm dialog instead of
     * closing.
     */
    private boolean mNeedCloseConfirmDialog;

    /**
     * Empty here; subclasses override this and the right-button method to react to header taps.
     */
    @Override
	public void clickedNavigationBarLeftButton() {
    }

	@Override
	public void clickedNavigationBarRightButton() {
	}

	/**
	 * Closes through the parent finish and skips this class's check. The dialog's OK action needs
	 * this, because calling finish again would just reopen the dialog.
	 */
	final void forceFinish(){
		super.finish();
	}
	
    @Override
	public void finish() {
		if(mNeedCloseConfirmDialog){
        	 // Only the OK button has an action, which closes the screen; the cancel action is
        	 // null.
        	 AppUtils.showConfirmDialog(
   				this,
   				R.string.confirm,
   				getString(R.string.message_warning_editing), 
   				R.string.ok,
   				R.string.cancel,
   				new Runnable(){
   					public void run()
   	    	        {
   						forceFinish();
   	    	        }
   				},
   				null);	
		}
		else{
			super.finish();
		}	
	}
    
	/**
	 * Takes the first message of a field's error array, or "error" when there is no element 0; for
	 * example ["is invalid","too short"] gives "is invalid".
	 */
	protected String getErrorString(JSONArray json) {
        return json.optString(0, "error");
    }

	protected FlatNavigationBar getHeaderView() {
		return mHeader;
	}

	/**
	 * Hides the soft keyboard for the view's window and clears the view's focus. The header is
	 * then asked for focus even when view is null, so focus moves off the form fields.
	 */
	protected void hideKeyboard(View view) {
		
		if(view != null){
			InputMethodManager imm = (InputMethodManager) BaseFormActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
		}
		
		mHeader.requestFocus();
    }

	protected void needCloseConfirmDialog(boolean need) {
        mNeedCloseConfirmDialog = need;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must provide the header, main area and progress views that are looked up by
		// id here, in setFormMainView and in setFormProgress.
		setContentView(R.layout.base_form_activity);
		
		Log.d(TAG, "onCreate:");
		
		// mHeader is assigned only here, so hideKeyboard, setFormProgress and getHeaderView must
		// not run before onCreate.
		mHeader = (FlatNavigationBar) findViewById(R.id.base_form_header);
    	mHeader.setOnChangedNavigationBarListener(this);
	}
    
	protected void scrollToTopAndHideFormProgress() {
		if (mMainContainer instanceof ScrollView) {
			ScrollView scrollView = (ScrollView) mMainContainer;
		} else {
			// When the container is not a ScrollView, this only hides the progress view and
			// restores the header buttons.
			setFormProgress(false);
		}
	}

    /**
     * Creates a new container that fills the main area: a ScrollView when needScrollView is true,
     * otherwise a FrameLayout. It is inserted at index 0, ahead of any views already in the main
     * area. Each call adds another container and replaces mMainContainer, so call it once, after
     * onCreate.
     */
    protected void setFormMainView(int resource, boolean needScrollView) {
        
    	View mainView = null;
		
    	if (needScrollView) {        
    		// ScrollView使用
    		// add container
        	
    		mMainContainer = new ScrollView(this);
        
    		// コンテナをContentViewに描画
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            		ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
                    );
            
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.base_form_main_area);
            viewGroup.addView(mMainContainer, 0, params);
            
            // add form view
        	mainView = LayoutInflater.from(this).inflate(resource, mMainContainer, false);
        	mMainContainer.addView(mainView);
        	
    	}
    	else {
    		// 通常のFrameLayout使用               
        	
    		mMainContainer = new FrameLayout(this);
    		
    		// コンテナをContentViewに描画
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            		ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
                    );
            
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.base_form_main_area);
            viewGroup.addView(mMainContainer, 0, params);
            
            // add form view
        	mainView = LayoutInflater.from(this).inflate(resource, mMainContainer, false);
        	mMainContainer.addView(mainView);
    	}
    	
	}

	/**
	 * While active, the progress view shows and the header's right buttons are hidden so they
	 * cannot be pressed. Inactive hides the progress view and rebuilds the buttons through
	 * updateRightButton.
	 */
	protected void setFormProgress(boolean active) {
		if(active){
			// プログレスバー表示
			findViewById(R.id.base_form_progress).setVisibility(View.VISIBLE);
			// 右ボタンを非表示
			mHeader.hideRightButtons();
		}
		else{
			// プログレスバー非表示
			findViewById(R.id.base_form_progress).setVisibility(View.GONE);		
			// 右ボタンを表示
			mHeader.updateRightButton();
		}
	}

	/**
	 * Every value in fieldMapping must be a TextView, or the cast throws ClassCastException. A
	 * null error clears and hides every mapped view.
	 */
	protected JSONObject setValidationError(JSONObject error,
			HashMap<String, ?> fieldMapping) {

		JSONObject errorMap = null;
		// Each field's view shows the first of its messages (error {"email": ["..."]}), or hides.
		for (String field : fieldMapping.keySet()) {
			TextView view = (TextView) fieldMapping.get(field);
			JSONArray messages = error == null ? null : error.optJSONArray(field);
			view.setText(messages == null ? "" : getErrorString(messages));
			view.setVisibility(messages == null ? View.GONE : View.VISIBLE);
		}
		return errorMap;
	}
	
}
