/*
 * Base screen for settings-style menus. onCreate inflates a layout with a navigation header and an
 * empty container, and subclasses then call setMenuGroup to fill the container with rows built
 * from MenuItem objects. Each row carries its item's tag and sends clicks to onClick, which does
 * nothing here and is overridden to act on the tag. The left header button finishes the activity.
 * setMenuGroup and getHeaderView depend on onCreate having run first.
 */
package com.bririlia.daniubiji.maintab;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;

import java.util.ArrayList;

public class BaseMenuActivity extends BaseActivity implements
		View.OnClickListener, NavigationBarListener {

			private static final String TAG = "MenuActivity";

			private static final int HORIZONTAL_MARGIN_DP = 20;

			private static final int LINE_HEIGHT_DP = 1;

			private static final int DESCRIPTION_MARGIN_TOP_DP = 8;

			/**
			 * Set in onCreate; subclasses reach it through getHeaderView to set titles and
			 * buttons.
			 */
			private FlatNavigationBar mHeader;

			private ViewGroup mMenuContainer;

			@Override
			public void finish() {
				super.finish();
			}

			@Override
			public void clickedNavigationBarLeftButton() {
				finish();
			}

			@Override
			public void clickedNavigationBarRightButton() {

			}

			protected FlatNavigationBar getHeaderView() {
				return mHeader;
			}

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				setContentView(R.layout.base_menu_activity);
				Log.d(TAG, "onCreate:");
				mHeader = (FlatNavigationBar) findViewById(R.id.base_menu_header);
				mHeader.setOnChangedNavigationBarListener(this);

				mMenuContainer = (ViewGroup) findViewById(R.id.base_menu_container);
				// Starts empty so only rows added through setMenuGroup appear.
				mMenuContainer.removeAllViews();
			}

			/**
			 * Shows or hides the progress view that the layout provides.
			 */
			protected void setFormProgress(boolean isFormProgress) {
				if (isFormProgress) {
					findViewById(R.id.base_menu_progress).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.base_menu_progress).setVisibility(View.GONE);
				}
			}

			/**
			 * Every call appends to the container, so each call adds a new group below the earlier
			 * ones. A divider, and the description when it is non-null, come before every item,
			 * not once per group. The items are cast to MenuItem.
			 */
			protected void setMenuGroup(ArrayList items, String description) {
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(LAYOUT_INFLATER_SERVICE);

				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int horizontalMargin = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, HORIZONTAL_MARGIN_DP, metrics);

				ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0,
						horizontalMargin, 0, 0); // margin

				int count = items.size();
				for (int i = 0; i < count; i++) {

					// The divider is 1 dp tall, converted to pixels, so 3 px at a density of 3.
					ViewGroup.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							(int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, LINE_HEIGHT_DP,
									metrics));

					View line = inflater.inflate(R.layout.menu_horizontal_divider,
							mMenuContainer, false);
					mMenuContainer.addView(line, lineLayoutParams);

					if (description != null) {
						int descriptionMarginTop = (int) TypedValue
								.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										DESCRIPTION_MARGIN_TOP_DP, metrics);

						TextView descriptionView = (TextView) inflater.inflate(
								R.layout.menu_description_view, mMenuContainer, false);
						descriptionView.setText(description);
						descriptionView.setPadding(0, descriptionMarginTop, 0, 0);
						mMenuContainer.addView(descriptionView);
					}

					MenuItem menuItem = (MenuItem) items.get(i);

					RelativeLayout view = (RelativeLayout) inflater.inflate(
							R.layout.menu_item_view, mMenuContainer, false);
					// The Integer tag is what subclasses switch on in onClick.
					view.setTag(menuItem.tag);
					view.setClickable(true);
					view.setOnClickListener(this);
					// A disabled row stays in the list but delivers no clicks.
					if (!menuItem.isClickable) // only for disabled item
						view.setEnabled(false);

					TextView labelView = (TextView) view
							.findViewById(R.id.menu_item_label);
					labelView.setText(menuItem.label);

					// The sub label view is filled and made visible only when a sub label is
					// given.
					if (menuItem.subLabel != null) {
						TextView subLabelView = (TextView) view
								.findViewById(R.id.menu_item_sub_label);
						subLabelView.setText(menuItem.subLabel);
						subLabelView.setVisibility(View.VISIBLE);
					}
					mMenuContainer.addView(view);
				}

			}

			/**
			 * Left empty here; subclasses override it to dispatch on the row's tag.
			 */
			@Override
			public void onClick(View v) {
			}

		}
