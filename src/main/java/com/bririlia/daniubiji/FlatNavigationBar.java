/*
 * A header view with a title and a left and a right button, where each side exists as an image
 * variant and a text variant in the inflated layout. Setters change a button's background or text
 * and record in a flag which variant that side uses. The matching update method then shows that
 * variant and hides the other, so callers must call a setter first and the update method after it.
 * Clicks on either variant of a side go to the single registered NavigationBarListener as a left
 * or right click.
 */
package com.bririlia.daniubiji;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

public class FlatNavigationBar extends RelativeLayout implements View.OnClickListener {

	/**
	 * When true, updateLeftButton shows the text variant. When false, which is the default, it
	 * shows the image variant.
	 */
	private boolean leftButtonUsesText;
	/**
	 * Plays the same role for the right side. Only setRightButtonTitle sets it to true.
	 */
	private boolean rightButtonUsesText;
	private NavigationBarListener listener;
	private AQuery query;

	/**
	 * Inflating must come first, because the AQuery lookups below find the four buttons among this
	 * view's children.
	 */
	public FlatNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.flat_navigation_bar, this);

		// debug
		Log.d("FlatNavigationBar", "FlatNavigationBar:");

		this.query = new AQuery(this);

		// left button
		query.id(R.id.navigation_bar_left_button).getView().setOnClickListener(this);
		query.id(R.id.navigation_bar_left_text_button).getView().setOnClickListener(this);

		// right button
		query.id(R.id.navigation_bar_right_button).getView().setOnClickListener(this);
		query.id(R.id.navigation_bar_right_text_button).getView().setOnClickListener(this);

	}

	/**
	 * Hides both right variants. A later updateRightButton call makes one of them visible again.
	 */
	public void hideRightButtons() {
		query.id(R.id.navigation_bar_right_button).gone();
		query.id(R.id.navigation_bar_right_text_button).gone();
	}

	/**
	 * Update left button visibility
	 */
	public void updateLeftButton() {
		// Only toggles visibility: a flag changed by a setter has no visible effect until this
		// runs.
		if (leftButtonUsesText) {
			query.id(R.id.navigation_bar_left_button).gone();
			query.id(R.id.navigation_bar_left_text_button).visible();
		}
		else {
			query.id(R.id.navigation_bar_left_button).visible();
			query.id(R.id.navigation_bar_left_text_button).gone();
		}
	}

	/**
	 * Update right button visibility
	 */
	public void updateRightButton() {
		if (rightButtonUsesText) {
			query.id(R.id.navigation_bar_right_button).gone();
			query.id(R.id.navigation_bar_right_text_button).visible();
		}
		else {
			query.id(R.id.navigation_bar_right_button).visible();
			query.id(R.id.navigation_bar_right_text_button).gone();
		}
	}

	@Override
	public void onClick(View view) {

		// Both variants of a side lead to the same callback, so the listener cannot tell which one
		// was tapped. Clicks arriving while no listener is set are dropped.
		switch (view.getId()) {

		case R.id.navigation_bar_left_button:
			if (listener != null) {
				listener.clickedNavigationBarLeftButton();
			}
			break;

		case R.id.navigation_bar_left_text_button:
			if (listener != null) {
				listener.clickedNavigationBarLeftButton();
			}
			break;

		case R.id.navigation_bar_right_button:
			if (listener != null) {
				listener.clickedNavigationBarRightButton();
			}
			break;
		case R.id.navigation_bar_right_text_button:
			if (listener != null) {
				listener.clickedNavigationBarRightButton();
			}
			break;

		}

	}

	/**
	 * Sets title of navigation bar.
	 * 
	 * @param title
	 *            title
	 */
	public void setTitle(String title) {
		query.id(R.id.navigation_bar_title).text(title);
	}

	public void setTitle(int resId) {
		query.id(R.id.navigation_bar_title).text(resId);
	}
	
	/**
	 * Only two keys are recognised, and any other string changes nothing. "title:back" sets only
	 * the image background and leaves leftButtonUsesText as it was. "title:close" also puts the
	 * key string on the text button and forces the image variant.
	 */
	public void setLeftButtonTitle(String title) {

		if (title.equals("title:back")) {
			query.id(R.id.navigation_bar_left_button).background(R.drawable.back);
		}
		else if (title.equals("title:close")) {
			query.id(R.id.navigation_bar_left_button).background(R.drawable.close);
			query.id(R.id.navigation_bar_left_text_button).text(title).background(R.drawable.header_button);
			leftButtonUsesText = false;
		}
		
	}

	/**
	 * Sets the text and switches the right side to its text variant. updateRightButton must then
	 * be called to show it.
	 */
	public void setRightButtonTitle(String title) {
		query.id(R.id.navigation_bar_right_text_button).text(title);
		rightButtonUsesText = true;
	}

	/**
	 * Choosing an image switches the left side back to its image variant. This takes effect after
	 * updateLeftButton.
	 */
	public void setLeftButtonImageDrawable(int resId) {
		query.id(R.id.navigation_bar_left_button).background(resId);
		leftButtonUsesText = false;
	}

	public void setRightButtonImageDrawable(int resId) {
		 query.id(R.id.navigation_bar_right_button).background(resId);
		rightButtonUsesText = false;
	}

	/**
	 * Set callback Listener
	 * 
	 * @param listener
	 *            listener
	 */
	public void setOnChangedNavigationBarListener(NavigationBarListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns only the image variant, never the text button.
	 */
	public Button getLeftButton() {
		return query.id(R.id.navigation_bar_left_button).getButton();
	}


}
