/*
 * Tests for the public tab. Search settings stored per user in AppKeyValue decide which subject
 * tabs appear, and each subject gets a paged grid page with search, pull-to-refresh and likes.
 * Beside these come the settings popup, the top-rankings strips and the publish picker.
 * openPublicTab seeds the settings and taps the footer, and waitForTabs waits for the subject
 * strip. Server data is prepared with publish, notebook and otherUser and read back with found and
 * likes. Failures are produced by replacing ApiClient's auth token, by ending the session on the
 * server, or by calling a callback with a network-error status.
 */
package com.bririlia.daniubiji.maintab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.ui.PagerSlidingTabStrip;
import com.bririlia.daniubiji.ui.SelectItemView;
import com.bririlia.daniubiji.ui.WalkThroughActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import it.sephiroth.android.library.widget.HListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PublicTabTest extends AppTest {

	/** The first public notebook that user finds with this query. */
	static JSONObject found(String token, String query) {
		try {
			// Returns the first hit of the ranking search as that user. An empty result throws,
			// and checked exceptions are rethrown unchecked so the method works inside waitFor.
			return new JSONObject(callAs(token, "/notebook/explore/getContentRankingsBySub?q=" + URLEncoder.encode(query, "UTF-8")))
					.getJSONArray("resources").getJSONObject(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int likes(String token, String name) {
		// optInt yields 0 when countData has no like key.
		return found(token, name).optJSONObject("countData").optInt("like");
	}

	/** The guest opens the public tab with these search settings stored. */
	static MainActivity openPublicTab(AppTest test, String country, String language, int grade) {
		MainActivity main = test.guest();
		// A static helper has no test instance fields, so the context comes from
		// RuntimeEnvironment.
		Context app = RuntimeEnvironment.getApplication();
		String user = ApiClient.getInstance(app).userId;
		// A null country stores nothing, which leaves the tab without settings so that it opens
		// the settings popup.
		if (country != null) {
			AppKeyValue.setUser(app, user, "search_content_country_key", "", country);
			AppKeyValue.setUser(app, user, "search_content_languages_key", "", language);
			// The grade is stored as a string, with an empty default value.
			AppKeyValue.setUser(app, user, "search_content_grade_number", "", "" + grade);
		}
		main.findViewById(R.id.main_footer_public_button).performClick();
		waitFor(() -> true);
		return main;
	}

	static PagerSlidingTabStrip waitForTabs(MainActivity main) {
		// The subject strip exists and the overlay is gone only once the subjects have loaded.
		waitFor(() -> main.findViewById(R.id.public_subject_tabs) != null
				&& main.findViewById(R.id.public_overlay_wp).getVisibility() == View.GONE);
		return (PagerSlidingTabStrip) main.findViewById(R.id.public_subject_tabs);
	}

	static String tabTitles(PagerSlidingTabStrip strip) {
		// The strip's first child holds a container of the tab title views. The strip's later
		// children, 1 and 2, are the settings and search buttons used below.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++)
			titles.append(((TextView) tabs.getChildAt(i)).getText()).append(' ');
		// Titles are joined by single spaces, and trim removes the trailing one.
		return titles.toString().trim();
	}

	/** The view of the subject page shown for this subject number. */
	static View page(MainActivity main, int subject) {
		// Searches the children of the fragment tagged public for an attached PublicUnitFragment
		// with a matching arg_subject_number. Detached pages from earlier settings are skipped,
		// and the result is null until the pager has created the page.
		for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("public").getChildFragmentManager().getFragments())
			if (page instanceof PublicUnitFragment && !page.isDetached() && page.getArguments().getInt("arg_subject_number") == subject)
				return page.getView();
		return null;
	}

	static PopupWindow popup() {
		// This is the latest popup ever shown, which may already be dismissed, so the tests also
		// check isShowing.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Picks the item with this text in the menu the app just opened. */
	static void choose(String item) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Items are matched by exact text. After the tap, reset clears the latest dialog so the
		// next waitFor waits for a new menu instead of finding this one again.
		CharSequence[] items = shadowOf(menu).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(item)) {
				shadowOf(menu).clickOnItem(i);
				ShadowAlertDialog.reset();
				return;
			}
		throw new AssertionError(item + " not in menu");
	}

	@Test
	public void storedSettingsShowSubjectTabs() throws Exception {
		MainActivity main = openPublicTab(this, "cn", "zh", 3);
		PagerSlidingTabStrip strip = waitForTabs(main);
		// With the settings cn, zh and grade 3 there are three subjects after the ranking tab.
		assertEquals("排行 语文 数学 英语", tabTitles(strip));
		ViewGroup tabs = (ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
		// The ranking tab has its own color. Subject tab 2 uses the translucent form of #3A8FD9
		// until it is selected and the opaque form afterwards.
		assertEquals(Color.parseColor("#e74c3c"), ((ColorDrawable) tabs.getChildAt(0).getBackground()).getColor());
		assertEquals(Color.parseColor("#763A8FD9"), ((ColorDrawable) tabs.getChildAt(2).getBackground()).getColor());
		tabs.getChildAt(2).performClick();
		// Tab positions line up with pager pages: tab 2 selects page 2.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.public_pager)).getCurrentItem());
		assertEquals(Color.parseColor("#3A8FD9"), ((ColorDrawable) tabs.getChildAt(2).getBackground()).getColor());

		// The extra tabs: settings, then search.
		strip.getChildAt(1).performClick();
		assertTrue(popup() instanceof PublicSearchSettingsPopupWindow && popup().isShowing());
		popup().dismiss();
		strip.getChildAt(2).performClick();
		waitForStart(SearchPublicActivity.class);
	}

	static SelectItemView row(int id) {
		return (SelectItemView) popup().getContentView().findViewById(id);
	}

	static CharSequence hint(int id) {
		return ((TextView) row(id).findViewById(R.id.select_item_text)).getHint();
	}

	@Test
	public void settingsPopupStoresAllAndReloadsSubjects() throws Exception {
		// Published for cn/zh, grade 8, subject 1, so it shows on subject page 1 once the second
		// settings below are applied.
		publish(otherUser(), "初二语文笔记", "cn", "zh", 8, 1);
		MainActivity main = openPublicTab(this, null, null, 0);
		// No settings yet: the popup opens, and the retry button opens it again.
		assertTrue(popup() instanceof PublicSearchSettingsPopupWindow && popup().isShowing());
		popup().dismiss();
		View retry = main.findViewById(R.id.public_retry_settings_button);
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		assertTrue(popup().isShowing());
		int done = R.id.public_search_settings_popup_done_button;
		// Done with nothing chosen keeps the popup open and prompts for a country through the
		// row's hint.
		popup().getContentView().findViewById(done).performClick();
		assertEquals("请选择国家", hint(R.id.public_search_settings_popup_country_select).toString());

		row(R.id.public_search_settings_popup_country_select).performClick();
		choose("美国");
		// A country with more than one language shows the language row.
		assertEquals(View.VISIBLE, row(R.id.public_search_settings_popup_language_select).getVisibility());
		popup().getContentView().findViewById(done).performClick();
		assertEquals("请选择语言", hint(R.id.public_search_settings_popup_language_select).toString());
		row(R.id.public_search_settings_popup_language_select).performClick();
		choose("中文");
		popup().getContentView().findViewById(done).performClick();
		assertEquals("请选择年级", hint(R.id.public_search_settings_popup_grade_select).toString());
		row(R.id.public_search_settings_popup_grade_select).performClick();
		choose("七年级");
		row(R.id.public_search_settings_popup_sort_select).performClick();
		choose("最多人喜欢的");
		popup().getContentView().findViewById(done).performClick();
		// Once everything is set, Done closes the popup.
		assertTrue(!popup().isShowing());

		PagerSlidingTabStrip strip = waitForTabs(main);
		assertEquals("排行 英语 数学 科学 历史", tabTitles(strip));
		String user = ApiClient.getInstance(app).userId;
		// All four settings are stored for this user; the chosen grade is stored as 7 and the sort
		// as like_desc.
		assertEquals("like_desc us zh 7", AppKeyValue.getUser(app, user, "search_content_sort_key", "") + " "
				+ AppKeyValue.getUser(app, user, "search_content_country_key", "") + " "
				+ AppKeyValue.getUser(app, user, "search_content_languages_key", "") + " "
				+ AppKeyValue.getUser(app, user, "search_content_grade_number", ""));

		// Stored settings: the language row of a new popup loads the countries, then opens the
		// language menu; a country with one language has no language row.
		strip.getChildAt(1).performClick();
		row(R.id.public_search_settings_popup_language_select).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// This is the language menu for the stored country, us.
		assertEquals("英语,中文", String.join(",", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		choose("英语");
		row(R.id.public_search_settings_popup_country_select).performClick();
		choose("美国");
		assertEquals(View.VISIBLE, row(R.id.public_search_settings_popup_language_select).getVisibility());
		row(R.id.public_search_settings_popup_country_select).performClick();
		choose("中国");
		assertEquals(View.GONE, row(R.id.public_search_settings_popup_language_select).getVisibility());
		row(R.id.public_search_settings_popup_grade_select).performClick();
		choose("初二");
		popup().getContentView().findViewById(done).performClick();
		// The settings change rebuilds the strip, so the test waits for a different strip object
		// before reading titles; reading earlier would return the old ones.
		waitFor(() -> main.findViewById(R.id.public_subject_tabs) != strip);
		assertEquals("排行 语文 数学 英语 物理 生物 历史 地理 政治", tabTitles(waitForTabs(main)));
		// The subject pages are those of the new settings.
		waitFor(() -> page(main, 1) != null && shownText(page(main, 1)).contains("初二语文笔记"));
	}

	@Test
	public void failedSubjectsOfferRetry() {
		// The subject load fails for grade number 99, as the toast shows.
		MainActivity main = openPublicTab(this, "cn", "zh", 99);
		View retry = main.findViewById(R.id.public_retry_subject_button);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals("请选择年级", ShadowToast.getTextOfLatestToast());
		retry.performClick();
		// The retry button hides while reloading and shows again after the second failure. There
		// is one toast per failure, so two in total.
		assertEquals(View.GONE, retry.getVisibility());
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	static View find(View view, Class<?> type) {
		// Depth-first search that returns the first match in child order, or null when nothing
		// matches.
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void topRankingsOfUsersAndNotebooks() throws Exception {
		MainActivity main = openPublicTab(this, "jp", "zh", 10);
		waitForTabs(main);
		ViewGroup rankings = (ViewGroup) main.findViewById(R.id.content_public_top_rankings_wp);
		// The first rankings load completes before any data is added, so only the reload below can
		// show the new notebooks.
		waitFor(() -> rankings.getChildCount() > 0);

		String a = otherUser(), b = otherUser();
		int aUser = userId(a), bUser = userId(b);
		int aMath = publish(a, "TOP数学笔记", "jp", "zh", 10, 2);
		publish(a, "TOP国语笔记", "jp", "zh", 10, 1);
		publish(b, "TOP理科笔记", "jp", "zh", 10, 4);
		// Page views by b on a's math notebook. The users strip is then expected to list a before
		// b.
		for (int i = 0; i < 3; i++)
			callAs(b, "/notebook/notebook/getPageInfo?contentId=" + aMath);

		// Reloading replaces the strips: one of users, then one per subject.
		main.findViewById(R.id.full_progress_view_reload_button).performClick();
		waitFor(() -> shownText(rankings).contains("TOP理科笔记"));
		// Four strips in total: one for users and one for each of the three subjects published,
		// numbers 1, 2 and 4.
		assertEquals(4, rankings.getChildCount());
		String shown = shownText(rankings);
		assertTrue(shown, shown.indexOf("用户" + aUser) < shown.indexOf("用户" + bUser));
		// Subject strips follow subject number order, and each strip's title precedes its
		// notebooks.
		assertTrue(shown, shown.indexOf("国语") < shown.indexOf("TOP国语笔记") && shown.indexOf("TOP国语笔记") < shown.indexOf("数学")
				&& shown.indexOf("TOP数学笔记") < shown.indexOf("理科"));

		ViewGroup users = (ViewGroup) ((ViewGroup) find(rankings.getChildAt(0), HListView.class)).getChildAt(0);
		// The first cell of the users strip belongs to a.
		users.getChildAt(0).performClick();
		assertEquals(aUser, waitForStart(ProfileActivity.class).getIntExtra("user_id", -1));
		ViewGroup maths = (ViewGroup) ((ViewGroup) find(rankings.getChildAt(2), HListView.class)).getChildAt(0);
		maths.getChildAt(0).performClick();
		assertEquals(aMath, waitForStart(NotebookViewerActivity.class).getIntExtra("content_id", -1));

		// Like from the strip: the count shows it at once, the server stores it, the other lists
		// hear of it by the notebook's id.
		List<Intent> sent = broadcasts("ARCNotificationChangedLike");
		maths.getChildAt(0).findViewById(R.id.content_public_cell_like_button).performClick();
		// The count updates at once, before the server replies.
		assertEquals("1", ((TextView) maths.getChildAt(0).findViewById(R.id.content_public_cell_like_count)).getText().toString());
		waitFor(() -> likes(b, "TOP数学笔记") == 1);
		waitFor(() -> sent.size() == 1);
		assertEquals(aMath, sent.get(0).getIntExtra("content_id", -1));

		// An unlike the server refuses (the session was ended elsewhere): its message, and the
		// strip shows the like as before.
		callAs(AppKeyValue.getCommon(app, "auth_token"), "/notebook/user/requestSignOut");
		maths.getChildAt(0).findViewById(R.id.content_public_cell_like_button).performClick();
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		View cell = maths.getChildAt(0);
		// After the refusal the cell rolls back to liked, with a count of 1.
		assertEquals("1 true", ((TextView) cell.findViewById(R.id.content_public_cell_like_count)).getText() + " "
				+ cell.findViewById(R.id.content_public_cell_like_button).isSelected());
	}

	@Test
	public void publishListsMyNotebooks() throws Exception {
		MainActivity main = openPublicTab(this, "cn", "zh", 5);
		String me = AppKeyValue.getCommon(app, "auth_token");
		publish(me, "已发表的笔记", "cn", "zh", 5, 1);
		notebook(me, "空白笔记");
		// a photo cover, as the notebook form's cover picker saves it
		int paged = new JSONObject(upload("/notebook/notebook/saveNotebook?auth_token=" + me + "&covertype=file&name="
				+ URLEncoder.encode("有页的笔记", "UTF-8"), "cover.jpg")).getJSONObject("contentInfo").getInt("id");
		// One page upload makes the notebook publishable.
		upload("/notebook/notebook/uploadPic?auth_token=" + me + "&contentId=" + paged, "1.jpg");

		waitForTabs(main);
		main.findViewById(R.id.content_public_publish_button).performClick();
		assertTrue(popup() instanceof ContentSelectPopupWindow);
		ListView list = (ListView) popup().getContentView().findViewById(R.id.content_select_popup_listview);
		// Three notebooks: one published, one without pages and one with a page.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		while (nextStarted() != null);
		rowOf(list, "已发表的笔记").performClick();
		assertEquals("这个笔记本已经发表过了", ShadowToast.getTextOfLatestToast());
		rowOf(list, "空白笔记").performClick();
		assertEquals("这个笔记本还没有页面，请先用相机添加页面", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted());
		// a new row each try: the image loader drops one of two loads of a picture that overlap
		waitFor(() -> ((ImageView) rowOf(list, "有页的笔记").findViewById(R.id.content_select_cell_thumb)).getDrawable() != null);
		rowOf(list, "有页的笔记").performClick();
		Intent form = waitForStart(NotebookFormActivity.class);
		// Joined into one string for a single assertion: type 2, the notebook's id, and
		// start_publish true.
		assertEquals(2 + " " + paged + " true", form.getIntExtra("type", 0) + " " + form.getIntExtra("content_id", -1) + " "
				+ form.getBooleanExtra("start_publish", false));
		// Choosing a notebook closes the popup.
		assertTrue(!popup().isShowing());
	}

	@Test
	public void failedPublishListOffersReload() throws Exception {
		MainActivity main = openPublicTab(this, "cn", "zh", 5);
		waitForTabs(main);
		main.findViewById(R.id.content_public_publish_button).performClick();
		ContentSelectPopupWindow window = (ContentSelectPopupWindow) popup();
		// the network's part: no reply to the list
		window.requestContentsCallback(null, null, new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error"));
		// After the failed list load the popup offers its reload view.
		assertEquals(View.VISIBLE, window.getContentView().findViewById(R.id.full_progress_view_reload).getVisibility());
	}

	static View rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row on each call. The method throws
			// an AssertionError naming the notebook when no row matches.
			View row = list.getAdapter().getView(i, null, list);
			if (shownText(row).startsWith(name))
				return row;
		}
		throw new AssertionError(name);
	}

	/** Android's part: the user pulled the grid down to refresh it (it is not laid out here). */
	@SuppressWarnings({"rawtypes", "unchecked"})
	static void pull(PullToRefreshBase<?> list) throws Exception {
		// Reads the library's private listener field by reflection and fires it, which depends on
		// that field name existing.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) listener.get(list)).onRefresh(list);
	}

	static void enter(EditText text, String query) {
		text.setText(query);
		// The search runs on the Enter key, so both a down and an up event are sent.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	static String name(GridView grid, int position) {
		// Only notebook positions hold a NotebookDetail. Called on the indicator position, the
		// cast would fail.
		return ((NotebookDetail) grid.getAdapter().getItem(position)).name;
	}

	@Test
	public void subjectPagePagesSearchesAndLikes() throws Exception {
		String a = otherUser();
		// Publishes 21 notebooks, numbered 00 to 20.
		for (int i = 0; i <= 20; i++)
			publish(a, String.format("英语笔记%02d", i), "us", "en", 11, 1);
		MainActivity main = openPublicTab(this, "us", "en", 11);
		((ViewGroup) ((ViewGroup) waitForTabs(main).getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
		waitFor(() -> page(main, 1) != null);
		View page = page(main, 1);
		PullToRefreshGridView list = (PullToRefreshGridView) page.findViewById(R.id.content_public_list);
		GridView grid = list.getRefreshableView();
		// 20 notebooks and the indicator cell, then the next page from offset 20.
		waitFor(() -> grid.getAdapter().getCount() == 21);
		// Newest first: 20 is at position 0 and, after the next page loads, 00 is at position 20,
		// since 20 + 1 + indicator = 22.
		assertEquals("英语笔记20", name(grid, 0));
		scrollToEnd(list);
		waitFor(() -> grid.getAdapter().getCount() == 22);
		assertEquals("英语笔记00", name(grid, 20));

		// After that short page: search, not found with its hint, cancel, refresh.
		EditText text = (EditText) page.findViewById(R.id.content_public_search_edit_text);
		enter(text, "笔记07");
		// One match plus the indicator gives 2.
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("英语笔记07", name(grid, 0));
		enter(text, "没有这种笔记");
		// An empty result shows the search hint button.
		waitFor(() -> page.findViewById(R.id.content_public_search_hint_button_wp).getVisibility() == View.VISIBLE);
		assertTrue(shownText(page).contains("没有找到相关的笔记"));
		page.findViewById(R.id.content_public_search_hint_button).performClick();
		assertEquals("howto_search", waitForStart(WalkThroughActivity.class).getStringExtra("hint_type"));
		page.findViewById(R.id.content_public_search_cancel_button).performClick();
		// Cancelling the search restores the first page: 20 notebooks plus the indicator.
		waitFor(() -> grid.getAdapter().getCount() == 21);
		publish(a, "英语笔记21", "us", "en", 11, 1);
		// Advances the main looper's clock by 300 ms so that work delayed on it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		list.setRefreshing(false);
		pull(list);
		// The refresh keeps a full page: 20 plus the indicator is still 21, now with 21 on top.
		waitFor(() -> grid.getAdapter().getCount() == 21 && "英语笔记21".equals(name(grid, 0)));
		// A full page closes the pull indicator too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(!list.isRefreshing());

		// Position 1 holds 英语笔记20 now that 21 is on top.
		grid.performItemClick(null, 1, 0);
		assertEquals(found(a, "英语笔记20").getInt("id"), waitForStart(NotebookViewerActivity.class).getIntExtra("content_id", -1));

		// Like, then unlike.
		List<Intent> replies = broadcasts("ARCNotificationChangedLike");
		// Each getView call builds a fresh cell, and the tap goes through that cell's like button.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.content_public_cell_like_button).performClick();
		waitFor(() -> likes(a, "英语笔记21") == 1);
		// A newly built cell reflects the updated model.
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("1", ((TextView) cell.findViewById(R.id.content_public_cell_like_count)).getText().toString());
		cell.findViewById(R.id.content_public_cell_like_button).performClick();
		// the app has both replies before the next tap
		waitFor(() -> likes(a, "英语笔记21") == 0 && replies.size() == 2);

		// A like the server refuses (the session was ended elsewhere): its message, and the cell
		// as before.
		callAs(AppKeyValue.getCommon(app, "auth_token"), "/notebook/user/requestSignOut");
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.content_public_cell_like_button).performClick();
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		NotebookDetail notebook = (NotebookDetail) grid.getAdapter().getItem(0);
		// The model itself rolls back: not liked, with a count of 0.
		assertEquals("false 0", notebook.like + " " + notebook.countData.optInt("like"));
	}

	/** The indicator cell after the grid's notebooks, as the grid shows it now. */
	static View indicator(GridView grid) {
		// The indicator is always the last position.
		return grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
	}

	@Test
	public void subjectPageFailedLoadsOfferReload() throws Exception {
		publish(otherUser(), "六年级数学笔记", "cn", "zh", 6, 2);
		MainActivity main = openPublicTab(this, "cn", "zh", 6);
		((ViewGroup) ((ViewGroup) waitForTabs(main).getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
		waitFor(() -> page(main, 2) != null);
		PullToRefreshGridView list = (PullToRefreshGridView) page(main, 2).findViewById(R.id.content_public_list);
		GridView grid = list.getRefreshableView();
		// One notebook plus the indicator.
		waitFor(() -> grid.getAdapter().getCount() == 2);

		// The server no longer knows the session: the refresh and then the reload fail, and each
		// time the indicator offers the reload again.
		ApiClient client = ApiClient.getInstance(app);
		String token = client.authToken;
		// An invalid token makes the server refuse the session. The real token is kept and
		// restored before the final reload.
		client.authToken = "ended";
		pull(list);
		waitFor(() -> shownText(indicator(grid)).contains("reload"));
		indicator(grid).findViewById(R.id.list_progress_cell_read_more_button).performClick();
		// A tap switches the indicator out of its reload state while the request runs.
		assertTrue(!shownText(indicator(grid)).contains("reload"));
		waitFor(() -> shownText(indicator(grid)).contains("reload"));
		client.authToken = token;
		indicator(grid).findViewById(R.id.list_progress_cell_read_more_button).performClick();
		// After recovery the page shows the one notebook plus the indicator again.
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("六年级数学笔记", name(grid, 0));
	}

	@Test
	public void failedTopRankingsOfferReload() throws Exception {
		MainActivity main = openPublicTab(this, "cn", "zh", 9);
		waitForTabs(main);
		View progress = main.findViewById(R.id.full_progress_view);
		// The initial rankings load must finish before the token is replaced.
		waitFor(() -> progress.getVisibility() == View.GONE);
		ApiClient client = ApiClient.getInstance(app);
		String token = client.authToken;
		client.authToken = "ended";
		main.findViewById(R.id.full_progress_view_reload_button).performClick();
		waitFor(() -> main.findViewById(R.id.full_progress_view_reload).getVisibility() == View.VISIBLE);
		// The full progress view stays visible while it offers its reload.
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.authToken = token;
		main.findViewById(R.id.full_progress_view_reload_button).performClick();
		waitFor(() -> progress.getVisibility() == View.GONE);
	}

	@Test
	public void settingsChosenBeforeAGuestStartTheTopPage() throws Exception {
		// The app starts offline, so no guest is registered; the network is back for the public tab.
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network during launch the app sees itself offline. The saved network info
		// is restored right after.
		shadowOf(network).setActiveNetworkInfo(null);
		MainActivity main = launch();
		shadowOf(network).setActiveNetworkInfo(online);
		main.findViewById(R.id.main_footer_public_button).performClick();
		// No guest is registered, so no settings are stored and the popup opens by itself.
		waitFor(() -> popup() instanceof PublicSearchSettingsPopupWindow && popup().isShowing());
		row(R.id.public_search_settings_popup_country_select).performClick();
		choose("中国");
		row(R.id.public_search_settings_popup_grade_select).performClick();
		choose("高一");
		popup().getContentView().findViewById(R.id.public_search_settings_popup_done_button).performClick();
		// The subject tabs still load without a session.
		waitForTabs(main);
		// Without a session the server gives no rankings: the TOP page offers the reload.
		waitFor(() -> main.findViewById(R.id.full_progress_view_reload).getVisibility() == View.VISIBLE);
	}
}
