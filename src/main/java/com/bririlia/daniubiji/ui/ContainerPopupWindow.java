/*
 * Creates a popup that covers the whole display, with a container layout as its content, shown
 * over the parent view given at construction. setupView runs from the constructor to inflate, size
 * and configure the window. setMaxViewSize can cap a content view at 80% of the display height.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bririlia.daniubiji.R;

/**
 * @name ContainerPopupWindow.java
 * @description コンテナViewを実装したポップアップ
 * @attention ポップアップはほぼ全ての画面を占める。不向き：タッチイベントで消す
 */
public class ContainerPopupWindow extends PopupWindow{
	final static private String TAG = "ContainerPopupWindow";
	protected final View mParent;
	
	public ContainerPopupWindow(View parent) {
		
		super(parent);
		
		Log.d(TAG, "ContainerPopupWindow:");
		
		mParent = parent;
		// setupView runs inside the constructor, so an override in a subclass runs before that
		// subclass's own fields are initialized.
		setupView();
	}
	
	/**
	 * Sets LinearLayout params, which suit a view inside a LinearLayout. The width fills the
	 * parent and the height is 80% of the display; for example, a 1920-pixel display gives 1536
	 * pixels.
	 */
	protected void setMaxViewSize(View contentView){
		
		// setup max size
		WindowManager wm = (WindowManager) mParent.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics ();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		
		Double dispHeight = Double.valueOf(outMetrics.heightPixels);
		Double maxHeight = dispHeight*0.8;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				maxHeight.intValue()
		);
		
		contentView.setLayoutParams(params);
	}
	
	protected void setupView(){
		// setup view
		final View contentView = LayoutInflater.from(mParent.getContext()).inflate(R.layout.popup_container, null);
		setContentView(contentView);

		// setup size
		WindowManager wm = (WindowManager) mParent.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics ();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		setWidth(outMetrics.widthPixels);
		setHeight(outMetrics.heightPixels);
		
		// setup background
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setTouchable(true);
		
		// 背景による接触を無効
		setOutsideTouchable(false);
	}
		
	public void showAtLocation(int gravity, int x, int y){
		super.showAtLocation(this.mParent, gravity, x, y);
	}
	
}
