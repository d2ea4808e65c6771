/*
 * Checks the app shell against the server: walkthrough pages and links, one shown tab with a Back
 * history, version offers and downloads, footer badges after a network change, crash reports at
 * the next start, error codes and the bottom hint. Each test starts from guest, and those that
 * change the server's state put it back.
 */
package com.bririlia.daniubiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.ui.WalkThroughActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

/** The app shell: walkthrough, tabs, version update, badges, exception report, errors, bottom hint. */
public class ShellTest extends AppTest {
	/**
	 * Read once when the class loads; the runner has already started the server.
	 */
	private static final StandInServer server = AppTestRunner.server();
	/**
	 * The tags of the four tab fragments, as shownTab looks them up.
	 */
	private static final String[] TABS = { "timeline", "public", "content", "user" };

	@Test
	public void walkThroughShowsHintPagesOpensLinksAndCloses() {
		MainActivity main = guest();
		WalkThroughActivity walk = start(waitForStart(WalkThroughActivity.class));
		ViewPager pager = (ViewPager) walk.findViewById(R.id.walk_through_pager);
		// The adapter is set only after the server's reply arrives.
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, walk.findViewById(R.id.walk_through_indicator).getVisibility());

		// the last page has a link
		pager.setCurrentItem(2);
		waitFor(() -> pager.getChildCount() > 0);
		// The pager may hold neighbouring pages too, so every clickable child is clicked.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).isClickable())
				pager.getChildAt(i).performClick();
		Intent link = nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The link is resolved against the server's own address.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/notebook/ymzc.html", link.getDataString());
		walk.findViewById(R.id.walk_through_close_button).performClick();
		assertTrue(walk.isFinishing());

		// one page: no dots; an unknown hint type: the server's message
		AppUtils.openWalkThrough(main, "howto_personal_notebook");
		WalkThroughActivity one = start(nextStarted());
		waitFor(() -> ((ViewPager) one.findViewById(R.id.walk_through_pager)).getAdapter() != null);
		assertEquals(View.GONE, one.findViewById(R.id.walk_through_indicator).getVisibility());
		AppUtils.openWalkThrough(main, "no_such_hint");
		start(nextStarted());
		// An unknown hint type shows the server's message as a toast.
		waitFor(() -> "没有这个提示".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void footerShowsOneTabAtATimeAndBackWalksTheHistory() {
		MainActivity main = guest();
		WalkThroughActivity walk = start(waitForStart(WalkThroughActivity.class));
		for (String tab : new String[] { "public", "content", "user" }) {
			main.findViewById(AppUtils.getIdentifierId("main_footer_" + tab + "_button", app)).performClick();
			// Runs the main looper once so the tab's fragment transaction completes.
			waitFor(() -> true);
			assertEquals(tab, shownTab(main));
			assertTrue(main.findViewById(AppUtils.getIdentifierId("main_footer_" + tab + "_button", app)).isSelected());
		}
		// Back walks the tabs in reverse order of the taps.
		for (String tab : new String[] { "content", "public", "timeline" }) {
			main.onBackPressed();
			waitFor(() -> true);
			assertEquals(tab, shownTab(main));
		}
		// at the end of the history Back closes every screen
		main.onBackPressed();
		waitFor(() -> true);
		assertTrue(main.isFinishing());
		assertTrue(walk.isFinishing());
	}

	/**
	 * Joins the names of all visible tab fragments: one visible gives its name, two would give
	 * e.g. "timelinepublic", so an equality check proves a single tab.
	 */
	private static String shownTab(MainActivity main) {
		String shown = "";
		for (String tab : TABS) {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(tab);
			if (f != null && f.isVisible())
				shown += tab;
		}
		return shown;
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndAForeignFileRefused() throws Exception {
		// the same versionCode as the app's: no dialog
		MainActivity main = guest();
		waitFor(() -> shownText(main.findViewById(R.id.main_area)).contains("欢迎使用"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		waitForStart(WalkThroughActivity.class);

		// An empty file left at the download target; the app must delete it before it downloads.
		File old = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update_bdcApp.apk");
		old.getParentFile().mkdirs();
		new FileOutputStream(old).close();
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		try {
			// Offers versionCode 2, non-mandatory, with this message.
			server.publishVersion(2, "2.0", 0, "修正了一些问题");
			launch();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("修正了一些问题", shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
			assertFalse(old.exists());
			Cursor download = downloads.query(new DownloadManager.Query());
			download.moveToFirst();
			assertEquals("http://127.0.0.1:" + server.getPort() + "/apk/2.apk",
					download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));

			// Android's part: the file arrives and the download manager reports it complete
			try (FileOutputStream out = new FileOutputStream(old)) {
				// The server's body for the apk is written as the file; it is not a package, so
				// installing fails.
				out.write(call("/apk/2.apk").getBytes("UTF-8"));
			}
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			waitFor(() -> "安装新版本失败".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(nextStarted());

			// mandatory: downloads at once, without asking
			server.publishVersion(2, "2.0", 1, "必须更新");
			launch();
			waitFor(() -> shadowOf(downloads).getRequestCount() == 2);
			// Still only the first dialog: the mandatory update downloads without asking.
			assertEquals(1, ShadowDialog.getShownDialogs().size());
		} finally {
			// versionCode 1 again, so later tests see no update.
			server.publishVersion(1, "1.0", -1, "");
		}
	}

	@Test
	public void badgesCountNewTimelineEntriesAndUnreadNotebooks() throws Exception {
		MainActivity main = guest();
		waitFor(() -> shownText(main.findViewById(R.id.main_area)).contains("欢迎使用"));
		ApiClient me = ApiClient.getInstance(app);
		String other = otherUser();
		// The other user follows this guest, and then comments on the guest's published notebook.
		callAs(other, "/notebook/user/setFollow?friendid=" + me.userId + "&isfollow=true");
		int notebook = publish(me.authToken, "我的笔记", "cn", "zh", 7, 2);
		callAs(other, "/notebook/notebook/requestCreateMessage?contentId=" + notebook, "message", "这一页写得真好");

		// the network comes back: count/all fills the footer
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TextView timelineBadge = (TextView) main.findViewById(R.id.main_footer_timeline_badge);
		TextView contentBadge = (TextView) main.findViewById(R.id.main_footer_content_badge);
		waitFor(() -> timelineBadge.getVisibility() == View.VISIBLE);
		assertEquals("2", timelineBadge.getText().toString());
		assertEquals("1", contentBadge.getText().toString());
		assertEquals(View.VISIBLE, contentBadge.getVisibility());

		// a push refreshes the timeline
		app.sendBroadcast(new Intent("com.bririlia.daniubiji.PUSH_NOTIFICATION"));
		waitFor(() -> shownText(main.findViewById(R.id.main_area)).contains("这一页写得真好"));
	}

	@Test
	public void uncaughtExceptionIsStoredAndReportedAtTheNextStart() throws Exception {
		// The exception reaches the default uncaught handler, and join makes sure it has run
		// before the preference is read.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("测试崩溃");
		});
		crash.start();
		crash.join();
		assertTrue(AppUtils.getDefaultPreferences(app).getString("uncaught_exception", "").contains("测试崩溃"));

		guest();
		waitFor(() -> {
			for (Map<String, Object> report : server.reports())
				if ("exception".equals(report.get("kind")) && String.valueOf(report.get("stack_trace")).contains("测试崩溃"))
					return true;
			return false;
		});
		// The stored exception is removed once it is reported.
		assertNull(AppUtils.getDefaultPreferences(app).getString("uncaught_exception", null));
	}

	@Test
	public void serverErrorsShowTheirTextsLogOutOrOpenTheErrorScreen() {
		guest();
		// 403 with a null message shows its own text; 500 with an empty message shows the default
		// text.
		AppUtils.showErrorToast(403, null, app);
		assertEquals(app.getString(R.string.message_error_403), ShadowToast.getTextOfLatestToast());
		AppUtils.showErrorToast(500, "", app);
		assertEquals(app.getString(R.string.message_error_default), ShadowToast.getTextOfLatestToast());

		// 401: logged out and back to the start
		AppUtils.showErrorToast(401, null, app);
		assertEquals(app.getString(R.string.message_error_401), ShadowToast.getTextOfLatestToast());
		assertNull(AppKeyValue.getCommon(app, "auth_token"));
		// After the 401 the app asks to start its main screen again.
		waitForStart(MainActivity.class);

		// 410: the error screen, whose OK opens the store page
		AppUtils.showErrorToast(410, null, app);
		start(waitForStart(ErrorActivity.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.message_error_410), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// The positive button opens the app's store page.
		assertEquals("market://details?id=com.bririlia.daniubiji", nextStarted().getDataString());
	}

	@Test
	public void bottomHintIsShownOnceAndATapOpensItsWalkThrough() {
		MainActivity main = guest();
		waitForStart(WalkThroughActivity.class);
		String message = app.getString(R.string.help_message_howto_user_account);
		main.findViewById(R.id.main_footer_user_button).performClick();
		waitFor(() -> true);
		ViewGroup container = (ViewGroup) main.findViewById(R.id.user_tab_help_container);
		assertTrue(shownText(container).contains(message));
		// The hint is the container's last child.
		View hint = container.getChildAt(container.getChildCount() - 1);
		hint.performClick();
		// the walkthrough that the tap opens marks the hint as shown
		assertEquals("howto_user_account", start(waitForStart(WalkThroughActivity.class)).getIntent().getStringExtra("hint_type"));
		// Tapping the hint removed it from the container.
		assertFalse(shownText(container).contains(message));

		// A new launch keeps the app's data, so the hint stays hidden.
		MainActivity again = launch();
		again.findViewById(R.id.main_footer_user_button).performClick();
		waitFor(() -> true);
		assertFalse(shownText(again.findViewById(R.id.user_tab_help_container)).contains(message));
	}
}
