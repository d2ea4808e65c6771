/*
 * Settings menu screen built on BaseMenuActivity. onCreate titles the header and adds two groups:
 * a disabled row showing the app version, then terms of service and privacy policy rows. Clicks on
 * those two rows open pages through AppUtils.
 */
package com.bririlia.daniubiji.maintab;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.R;

import java.util.ArrayList;

public class ClearMenuActivity extends BaseMenuActivity {

		private static final String TAG = "ClearMenuActivity";

		private static final int MENU_ITEM_APP_VERSION = 1;

		/**
		 * These ids become row tags through MenuItem and are matched in onClick.
		 */
		private static final int MENU_ITEM_TERM_OF_SERVICE = 2;

		/**
		 * The ids must stay distinct for the switch in onClick.
		 */
		private static final int MENU_ITEM_PRIVACY_POLICY = 3;

		@Override
		public void clickedNavigationBarLeftButton() {
			// Finishes with a slide-right transition, as the back button of this screen.
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}

		@Override
		public void clickedNavigationBarRightButton() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Log.d(TAG, "onCreate:");

			FlatNavigationBar header = this.getHeaderView();
			header.setTitle(AppUtils.getStringResource("menu_title", this));
			header.setLeftButtonTitle("title:back");
			header.updateLeftButton();

			ArrayList<MenuItem> versionItems = new ArrayList<MenuItem>();
			String appVersion = ApiClient.getInstance(getApplicationContext()).appVersion;
			// The version row is built not clickable, so it is disabled and never reaches onClick.
			versionItems.add(new MenuItem(MENU_ITEM_APP_VERSION, getString(R.string.menu_app_version, appVersion), null, false));
			setMenuGroup(versionItems, null);

			ArrayList<MenuItem> subItems = new ArrayList<MenuItem>();

			subItems.add(new MenuItem(MENU_ITEM_TERM_OF_SERVICE, getString(
					R.string.menu_term_of_service), null, true));
			subItems.add(new MenuItem(MENU_ITEM_PRIVACY_POLICY, getString(
					R.string.menu_privacy_policy), null, true));			
			setMenuGroup(subItems, null);

		}

		@Override
		public void onClick(View v) {

			Object tag = v.getTag();
			// Views without a tag are ignored.
			if (tag == null)
				return;

			// The tag is the Integer from MenuItem. Ids with no case, such as the version row, do
			// nothing.
			switch ((Integer) tag) {

			case MENU_ITEM_TERM_OF_SERVICE:
				AppUtils.openTermsPage(this);
				break;
			case MENU_ITEM_PRIVACY_POLICY:
				AppUtils.openAboutPage(this);
				break;
			}

		}
	}
