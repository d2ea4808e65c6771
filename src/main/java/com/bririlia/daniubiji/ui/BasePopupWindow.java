/*
 * Builds a screen-sized popup with a navigation header and a main area. The constructor inflates
 * the base layout, sizes the window to the display and routes header clicks to the empty listener
 * methods, which subclasses override. Subclasses then place their content with setMainView, can
 * center or cap its height with setPopupHeight, and show the popup over the parent view given at
 * construction.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;

/**
 * @name BasePopupWindow.java
 * @description ポップアップメニューを実装したクラスをこのクラスに継承
 */
public class BasePopupWindow extends PopupWindow implements NavigationBarListener{
	final static private String TAG = "BasePopupWindow";
	private FlatNavigationBar mHeader;
	private ViewGroup mMainAreaContainer;
	private View mMainView;	
	/**
	 * Anchor for showAtLocation(int,int,int), and the source of the Context used for inflation and
	 * display metrics.
	 */
	private View mParent;
	private View mPopUpRootView;
	
	public BasePopupWindow(View parent) {
		
		// PopupWindow's View constructor takes the parent as the content view; setContentView
		// below replaces it with the inflated layout.
		super(parent);
		
		Log.d(TAG, "BasePopupWindow:");
		
		mParent = parent;
		
		// setup view
		mPopUpRootView = LayoutInflater.from(mParent.getContext()).inflate(R.layout.base_popup_window, null);
		setContentView(mPopUpRootView);
		
		// setup size
		WindowManager wm = (WindowManager) mParent.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics ();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Width and height are the full display in pixels, so the window covers the screen; only
		// the inner wrapper is resized later, by setPopupHeight.
		setWidth(outMetrics.widthPixels);
		setHeight(outMetrics.heightPixels);
		// Focusable lets the popup take input focus. With outside touches disabled, taps on the
		// area around the content do not dismiss it.
		setFocusable(true);
		setTouchable(true);
		
		// 背景による接触を無効
		setOutsideTouchable(false);
		
		// header setup
		mHeader = (FlatNavigationBar) mPopUpRootView.findViewById(R.id.base_popup_window_header);
    	mHeader.setOnChangedNavigationBarListener(this);
    	
    	
    	// main area
    	mMainAreaContainer = (ViewGroup) mPopUpRootView.findViewById(R.id.base_popup_window_main_area);
	}

	@Override
	public void clickedNavigationBarLeftButton() {
	}
	
	@Override
	public void clickedNavigationBarRightButton() {
	}
	
	protected FlatNavigationBar getHeaderView() {
		return mHeader;
	}
	
	protected View getMainView () {
		return mMainView;
	}
	
	/**
	 * Every call adds another view at index 0, and getMainView returns only the latest.
	 */
	protected void setMainView(int resource) {
		
		// main view
		mMainView = LayoutInflater.from(mParent.getContext()).inflate(resource, mMainAreaContainer, false);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT
                );
		
		mMainAreaContainer.addView(mMainView, 0, params);
	}
	
	/**
	 * A negative contentHeight makes the wrapper wrap its content, centered. Otherwise the wrapper
	 * is capped at 80% of the display height, but only when contentHeight is larger. For example,
	 * on a 2000-pixel display a content height of 1800 gives a centered 1600-pixel wrapper, while
	 * 1500 leaves the layout unchanged.
	 */
	protected void setPopupHeight(float contentHeight){
		View mainViewWrapper = mPopUpRootView.findViewById(R.id.base_popup_window_main_area_wp);
		
		// wrap content
		if(contentHeight < 0){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	        		ViewGroup.LayoutParams.MATCH_PARENT, 
	        		ViewGroup.LayoutParams.WRAP_CONTENT
	                );
			// RelativeLayout.TRUE is the value used for rules that take no anchor view.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);	
			
			mainViewWrapper.setLayoutParams(params);
		}
		// ウィンドウサイズに合わせて設定
		else {
			WindowManager wm = (WindowManager) mParent.getContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics outMetrics = new DisplayMetrics ();
			wm.getDefaultDisplay().getMetrics(outMetrics);
		        
			Double dispHeight = Double.valueOf(outMetrics.heightPixels);
			// 0.8 of the display height is the largest height the wrapper may take.
			Double maxHeight = dispHeight*0.8;
			
			// 最大高さを超える場合は、包みコンテナの高さを制限
			if(contentHeight > maxHeight){
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        		ViewGroup.LayoutParams.MATCH_PARENT, 
		        		maxHeight.intValue()
		                );
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);					
				mainViewWrapper.setLayoutParams(params);
			}
			else {
			}
		}
	}
	
	/**
	 * Shows the popup over the parent given to the constructor, so callers do not pass it again.
	 */
	public void showAtLocation(int gravity, int x, int y){
		super.showAtLocation(this.mParent, gravity, x, y);
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y){
		super.showAtLocation(parent, gravity, x, y);
	}

}
