/*
 * Hosts four main tabs (timeline, public, content, user) as fragments tagged by key in one
 * container. They are switched from the MainFooter and remembered in a history for back
 * navigation. On creation the activity registers broadcast receivers, checks for a newer app
 * version, reports any stored crash, registers the device as a guest when no auth token exists,
 * and opens the timeline tab. Ajax replies return through callback objects or by method name, and
 * they store the login, offer or start an update download, and set footer badge counts. The back
 * key walks back through the tab history before finishing the activity and broadcasting an exit
 * action.
 */
package com.bririlia.daniubiji;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.maintab.PrivateContentsFragment;
import com.bririlia.daniubiji.maintab.PrivateContentsFragment.OnContentTabFragmentListener;
import com.bririlia.daniubiji.maintab.PublicTabFragment;
import com.bririlia.daniubiji.maintab.TimelineTabFragment;
import com.bririlia.daniubiji.maintab.UserTabFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, OnContentTabFragmentListener,
		OnStringEventListener {

	/**
	 * Holds the tab keys visited before the current one, oldest first, with each key kept only
	 * once. onBackPressed takes entries from the end.
	 */
	private ArrayList tabHistory;
	/**
	 * Stays null until the first switchTab call, which is why that first switch records no
	 * history.
	 */
	private String currentTab;
	/**
	 * Replaced on every switchTab call and committed at the end of that call.
	 */
	FragmentTransaction transaction;
	private AQuery query;
	ApkDownloader apkDownloader;
	/**
	 * onResume requests fresh badge counts only while this is true. refreshBadgeCount resets it to
	 * false.
	 */
	boolean needRefreshBadge;

	/**
	 * Both receivers hold this activity and are unregistered in onDestroy, so each registration in
	 * onCreate must keep its matching unregister.
	 */
	private BroadcastReceiver pushReceiver = new TimelineRefreshReceiver(this);
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.d("MainActivity", "onCreate:");
		
		// activity layout
		this.query = new AQuery(this);
		// Must exist before initializeAfterCreate reaches switchTab, which may push to it.
		tabHistory = new ArrayList();

		// main footer callback listener
		((MainFooter) query.id(R.id.main_footer).getView()).setOnChangedMainFooterListener(this);

		// register broadcast
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bririlia.daniubiji.PUSH_NOTIFICATION");
		registerReceiver(pushReceiver, intentFilter);
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// while in activity, ARCNotification change badge counts!
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(badgeReceiver,
				new IntentFilter("ARCNotificationRequireRefreshBadgeCount"));


		// initial requests and first tab
		initializeAfterCreate();
	}

	// while in activity, ARCNotification change badge counts!
	private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads all badge counts from the count/all request each time the local badge
			// broadcast arrives.
			refreshBadgeCount();
		}

	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}


	private void handleIntent(Intent intent) {

		if (intent == null) return;

		String id = intent.getStringExtra("content_id");
		String ptype = intent.getStringExtra("ptype");
		String oid = intent.getStringExtra("oid");

		if (ptype != null && oid != null) {
			if (ptype.equals("NSD") || ptype.equals("NMS")) {

			}
		}
	}



	/**
	 * Runs these steps in order: version check, first-launch walkthrough, crash report, guest
	 * registration, then the timeline tab.
	 */
	private void initializeAfterCreate() {

		// check latest version
		requestLatestVersion();

		// first launch (once registered: the restart after the guest registration closes the screens above it)
		SharedPreferences pref = AppUtils.getDefaultPreferences(this);
		// The walkthrough opens only when an auth token already exists and the flag is still
		// unset. The flag is committed before opening, so the walkthrough shows once.
		if (!pref.getBoolean("hint_first_introduction_shown", false)
				&& !TextUtils.isEmpty(ApiClient.getInstance(getApplicationContext()).authToken)) {
			// switch to walk though page
			pref.edit().putBoolean("hint_first_introduction_shown", true).commit();
			AppUtils.openWalkThrough(this, "event_first");
		}

		// report uncaught exceptions
		MainApplication.reportUncaughtException(this);

		// register as guest when there is no auth token
		if (TextUtils.isEmpty(ApiClient.getInstance(getApplicationContext()).authToken))
			requestDeviceRegistration();

		// select first tab key
		switchTab("timeline", true);
	}

	/**
	 * Requests the latest version info.
	 */
	private void requestLatestVersion() {

		// No request is sent without a network. isNetworkAvailable also shows a toast in that
		// case.
		if (!isNetworkAvailable()) {
			return;
		}

		AQuery aq = new AQuery(this);
		// The reply goes to VersionAjaxCallback, which is given this activity.
		aq.ajax(ApiUrls.lastVersionUrl, JSONObject.class, new VersionAjaxCallback(this));

	}

	/**
	 * app requests device registe
	 */
	private void requestDeviceRegistration() {

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (!isNetworkAvailable()) {
			return;
		}

		String deviceid = tm.getDeviceId();
		// The device id is appended directly after initGuestUrl, so that URL must already end
		// where a query parameter can follow.
		String url = ApiUrls.initGuestUrl + "deviceId=" + deviceid;

		AQuery aq = new AQuery(this);
		// The reply goes to LoginAjaxCallback, which is given this activity.
		aq.ajax(url, JSONObject.class, new LoginAjaxCallback(this));

	}

	@Override
	public void onValueChanged(String text) {
		// Footer taps always record the tab being left in the history.
		switchTab(text, true);
	}

	@Override
	public void onClick(View view) {

		int viewId = view.getId();

		switch (viewId) {
		default:
			break;
		}

	}

	/**
	 * Finds existing tab fragments by tag. It creates the requested one if it is missing and shows
	 * it while hiding the others, commits, highlights the footer button, and then records the
	 * previous tab. A key that matches no branch leaves the transaction empty but still becomes
	 * currentTab.
	 */
	private void switchTab(String tab, boolean storeHistory) {

		// Set current tab...
		MainFooter mainFooter = (MainFooter) query.id(R.id.main_footer).getView();

		TimelineTabFragment timelineFragement;
		PublicTabFragment publicFragement;
		PrivateContentsFragment contentFragment;
		UserTabFragment userFragement;

		FragmentManager fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();

		timelineFragement = (TimelineTabFragment) fragmentManager.findFragmentByTag("timeline");
		publicFragement = (PublicTabFragment) fragmentManager.findFragmentByTag("public");
		contentFragment = (PrivateContentsFragment) fragmentManager.findFragmentByTag("content");
		userFragement = (UserTabFragment) fragmentManager.findFragmentByTag("user");

		// Holds the four lookups, with null for tabs never created. A fragment created during this
		// call is not in the list, which does no harm because it is the one being shown.
		ArrayList list = new ArrayList();

		list.add(timelineFragement);
		list.add(publicFragement);
		list.add(contentFragment);
		list.add(userFragement);

		if (tab.equals("timeline")) {
			if (timelineFragement == null) {
				timelineFragement = new TimelineTabFragment();
				// Uses replace instead of add, which removes anything already in main_area.
				// initializeAfterCreate opens timeline first, so the container is empty at that
				// point.
				transaction.replace(R.id.main_area, timelineFragement, "timeline");
			}
			else {
				showOnlyFragment(transaction, timelineFragement, list);
			}
		}

		if (tab.equals("public")) {
			if (publicFragement == null) {
				publicFragement = new PublicTabFragment();
				transaction.add(R.id.main_area, publicFragement, "public");
				showOnlyFragment(transaction, publicFragement, list);
			}
			else {
				showOnlyFragment(transaction, publicFragement, list);
			}
		}

		if (tab.equals("content")) {
			if (contentFragment == null) {
				contentFragment = new PrivateContentsFragment();
				transaction.add(R.id.main_area, contentFragment, "content");
				// The listener is attached only when the fragment is created here. A fragment
				// found by tag keeps whatever listener it already had.
				contentFragment.setOnContentTabFragmentListener(this);
				showOnlyFragment(transaction, contentFragment, list);
			}
			else {
				showOnlyFragment(transaction, contentFragment, list);
			}
		}

		if (tab.equals("user")) {
			if (userFragement == null) {
				userFragement = new UserTabFragment();
				transaction.add(R.id.main_area, userFragement, "user");
				showOnlyFragment(transaction, userFragement, list);
			}
			else {
				showOnlyFragment(transaction, userFragement, list);
			}
		}

		// commit is asynchronous, so the fragment changes apply after this method returns.
		transaction.commit();
		mainFooter.selectTab(tab);

		// Tab navigation history
		if (this.currentTab != null) {
			// Back navigation passes false so the tab being returned to is not pushed again. For
			// example, going timeline, then public, then content leaves history [timeline,
			// public]. Pressing back pops public and leaves [timeline].
			if (storeHistory) {
				pushTabHistory(this.currentTab);
			}
		}
		this.currentTab = tab;

	}

	/**
	 * Shows the target fragment and hides the other ones in the list.
	 */
	private void showOnlyFragment(FragmentTransaction transaction, Fragment targetFragment, List list) {

		// Entries are compared by identity. Null entries are tabs never created and are skipped.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == null) {
				continue;
			}
			if (list.get(i) == targetFragment) {
				transaction.show((Fragment) list.get(i));
			}
			else {
				transaction.hide((Fragment) list.get(i));
			}
		}

	}

	/**
	 * Stores specified Tab ID at Tab navigation history.
	 * 
	 * @param tabID
	 *            Tab ID
	 */
	private void pushTabHistory(String tabID) {

		// Remove existing ID from history.
		for (Iterator i = tabHistory.iterator(); i.hasNext();) {
			// Dropping any earlier copy keeps each key once. For example, history [timeline,
			// public] with timeline pushed becomes [public, timeline].
			String tab = (String) i.next();
			if (tab.equals(tabID)) {
				i.remove();
			}
		}
		// Push to history.
		tabHistory.add(tabID);

	}

	public void handleLoginCallback(String url, JSONObject json, AjaxStatus status) {

		// Replies other than HTTP 200, or with no JSON body, are ignored.
		if (status.getCode() == 200 && json != null) {

			int code = json.optInt("error_code");
			String message = json.optString("message");

			// optString returns an empty string rather than null for a missing key, so error_code
			// 1 alone decides this branch.
			if (code == 1 && message != null) {
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
			}
			else {
				// optInt returns 0 for a missing "id", which would be stored as user id "0".
				String userId = String.valueOf(json.optInt("id"));
				String authToken = json.optString("auth_token");
				String uiid = json.optString("uiid");
				ApiClient.getInstance(getApplication()).saveLogin(getApplication(), userId, null, authToken, uiid);
			}
		}

	}

	/**
	 * Any versionCode different from the installed one triggers an update, not only a higher one.
	 * A mandatory value of 1 downloads at once, 0 asks first in a dialog that cannot be cancelled,
	 * and any other value does nothing.
	 */
	public void handleVersionCallback(String url, JSONObject json, AjaxStatus status) {

		if (status.getCode() == 200 && json != null) {

			int code = json.optInt("error_code");
			String message = json.optString("message");

			if (code == 1 && message != null) {
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
			}
			else {

				String releaseNotes = json.optString("releaseNotes");
				String downloadUrl = json.optString("downloadurl");
				int mandatory = json.optInt("mandatory");

				int vercode = json.optInt("versionCode");
				if (vercode != AppUtils.getVersionCode(getApplicationContext())) {

					if (1 == mandatory) {
						downloadUpdate(downloadUrl);
					}
					else if (mandatory == 0) {

						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle("提示新版本");
						builder.setMessage(releaseNotes);
						builder.setCancelable(false);
						builder.setPositiveButton("更新", new ConfirmClickListener(MainActivity.this, downloadUrl));
						builder.setNegativeButton("取消", new CancelClickListener(MainActivity.this));
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.show();

					}
				}
			}
		}

	}

	/**
	 * Kept in a field so downloadUpdate can post this same runnable.
	 */
	final Runnable uiRunnable = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "下载中,请稍后,不要取消下载!", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * A null or blank URL only shows an error toast. Otherwise the hint toast is posted through
	 * runOnUiThread, which lets this method be called off the UI thread, and then
	 * ApkDownloadThread starts the download. A RuntimeException from either step is only printed.
	 */
	final void downloadUpdate(String url) {

		try {

			if (url == null || url.trim().equals("")) {
				Toast.makeText(getApplicationContext(), "下载出错!", 5).show();
			}
			else {

				// show download hint
				runOnUiThread(uiRunnable);

				// init,async thread running
				new ApkDownloadThread(this, url).start();
			}
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true whenever the active network info can be read. If reading it throws, including
	 * when there is no active network and getActiveNetworkInfo returns null, the method shows a
	 * toast and returns false.
	 */
	protected boolean isNetworkAvailable() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			String apn = info.getExtraInfo();
			String typeName = info.getTypeName();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(MainActivity.this, "网络不可用，请检查手机是否已联网！", Toast.LENGTH_LONG).show();
			return false;
		}
	}

	@Override
	public void changeContentUnreadCount(int number) {

		// The current count is read back from the badge text and changed by number, which may be
		// negative. For example, a badge of 3 with number -1 shows 2, and any result of 0 or less
		// hides the badge.
		MainFooter footer = (MainFooter) query.id(R.id.main_footer).getView();
		int cnt = footer.getBadgeCount("content");
		cnt += number;
		footer.setBadgeCount("content", cnt);

	}

	@Override
	public void requireUpdateContentBadge(JSONArray unreadIds) {
		// A null array counts as zero unread items, which hides the content badge.
		int unreadCnt = unreadIds != null ? unreadIds.length() : 0;
		MainFooter footer = (MainFooter) query.id(R.id.main_footer).getView();
		footer.setBadgeCount("content", unreadCnt);

		PrivateContentsFragment fragment = (PrivateContentsFragment) getSupportFragmentManager().findFragmentByTag(
				"content");
		// If the content tab has never been opened, only the footer badge changes.
		if (fragment != null) {
			fragment.setNeedBadgeRefreshIds(unreadIds, false);
		}

	}

	/**
	 * Reply of count/all: "timeline" is the number of new timeline entries and
	 * "content_unread_ids" the ids of my notebooks with unread messages.
	 */
	public void requestRefreshBadgeCountCallback(String url, JSONObject json, AjaxStatus status) {
		// On failure the status code goes to AppUtils.showErrorToast, and the badges keep their
		// old values.
		if (status.getCode() != 200 || json == null) {
			AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
			return;
		}
		if (json.optInt("error_code") == 1) {
			Toast.makeText(getBaseContext(), json.optString("message"), Toast.LENGTH_LONG).show();
			return;
		}
		MainFooter footer = (MainFooter) query.id(R.id.main_footer).getView();
		// A missing "timeline" key gives 0, which hides that badge.
		footer.setBadgeCount("timeline", json.optInt("timeline"));
		requireUpdateContentBadge(json.optJSONArray("content_unread_ids"));
	}

	final void refreshBadgeCount() {
		// The flag is cleared before the request is sent, so a failed request is not retried on
		// the next onResume.
		needRefreshBadge = false;
		String url = ApiClient.getInstance(getApplicationContext()).buildApiUrl("count/all");
		// AQuery calls back to the method named by this string on this activity, so
		// requestRefreshBadgeCountCallback must keep that name and stay public.
		query.ajax(url, JSONObject.class, this, "requestRefreshBadgeCountCallback");
	}

	@Override
	public void onDestroy() {
		// Undoes the three registrations made in onCreate.
		unregisterReceiver(pushReceiver);
		unregisterReceiver(connectivityReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(badgeReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needRefreshBadge) {
			refreshBadgeCount();
		}
	}

	/**
	 * When user click android back key. Execute back key press event in
	 * fragment. If fragment return false, it's operation completed. If fragment
	 * return true, it's still want to execute default back action.
	 */
	@Override
	public void onBackPressed() {

		// The content fragment may handle the back key itself. It returns false to stop the
		// default tab-history behaviour.
		boolean defaultPerform = true;

		if ("content".equals(currentTab)) {
			PrivateContentsFragment f = (PrivateContentsFragment) getSupportFragmentManager().findFragmentByTag(
					"content");
			if (f != null) {
				defaultPerform = f.execBackPressed();
			}
		}

		// Execute back key press action.
		if (defaultPerform) {
			// Pops the most recent tab and switches to it without recording history. For example,
			// [timeline, public] becomes [timeline] and shows public.
			if (!tabHistory.isEmpty()) {
				// When tab history exists.
				String prevTab = (String) tabHistory.get(tabHistory.size() - 1);
				tabHistory.remove(tabHistory.size() - 1);
				this.switchTab(prevTab, false);
			}
			else {
				// When there is no tab history.
				unregisterExitReceiver();

				// The exit action is broadcast through the application context before this
				// activity finishes.
				Intent cancel_intent = new Intent();
				cancel_intent.setAction("com.bririlia.daniubiji.EXIT");
				getApplicationContext().sendBroadcast(cancel_intent);

				finish();
			}

		}
	}

}
