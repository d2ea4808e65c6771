package com.bririlia.daniubiji.maintab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.AppTestRunner;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.ui.PagerSlidingTabStrip;
import com.bririlia.daniubiji.ui.SelectItemView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PublicTabTest extends AppTest {

	/** A new user on another device; returns its token. */
	static String other(String device) throws Exception {
		return new JSONObject(AppTestRunner.server().call("/notebook/user/initGuest?deviceId=" + device)).getString("auth_token");
	}

	/** Publishes a notebook of that user under the settings given; returns its id. */
	static int publish(String token, String name, String country, String language, int grade, int subject) throws Exception {
		return new JSONObject(AppTestRunner.server().call("/notebook/notebook/saveNotebook", "auth_token", token, "name", name,
				"public_flg", "true", "country_key", country, "languages_key", language, "grade_number", "" + grade,
				"subject_number", "" + subject)).getJSONObject("contentInfo").getInt("id");
	}

	/** The guest opens the public tab with these search settings stored. */
	MainActivity openPublicTab(String country, String language, int grade) {
		MainActivity main = guest();
		String user = ApiClient.getInstance(app).userId;
		if (country != null) {
			AppKeyValue.setUser(app, user, "search_content_country_key", "", country);
			AppKeyValue.setUser(app, user, "search_content_languages_key", "", language);
			AppKeyValue.setUser(app, user, "search_content_grade_number", "", "" + grade);
		}
		main.findViewById(R.id.main_footer_public_button).performClick();
		waitFor(() -> true);
		return main;
	}

	static PagerSlidingTabStrip waitForTabs(MainActivity main) {
		waitFor(() -> main.findViewById(R.id.public_subject_tabs) != null
				&& main.findViewById(R.id.public_overlay_wp).getVisibility() == View.GONE);
		return (PagerSlidingTabStrip) main.findViewById(R.id.public_subject_tabs);
	}

	static String tabTitles(PagerSlidingTabStrip strip) {
		ViewGroup tabs = (ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++)
			titles.append(((TextView) tabs.getChildAt(i)).getText()).append(' ');
		return titles.toString().trim();
	}

	/** The view of the subject page shown for this subject number. */
	static View page(MainActivity main, int subject) {
		for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("public").getChildFragmentManager().getFragments())
			if (page instanceof PublicUnitFragment && !page.isDetached() && page.getArguments().getInt("arg_subject_number") == subject)
				return page.getView();
		return null;
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Picks the item with this text in the menu the app just opened. */
	static void choose(String item) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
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
		MainActivity main = openPublicTab("cn", "zh", 3);
		PagerSlidingTabStrip strip = waitForTabs(main);
		assertEquals("排行 语文 数学 英语", tabTitles(strip));
		ViewGroup tabs = (ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
		assertEquals(Color.parseColor("#e74c3c"), ((ColorDrawable) tabs.getChildAt(0).getBackground()).getColor());
		assertEquals(Color.parseColor("#763A8FD9"), ((ColorDrawable) tabs.getChildAt(2).getBackground()).getColor());
		tabs.getChildAt(2).performClick();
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
		publish(other("settings-" + System.nanoTime()), "初二语文笔记", "cn", "zh", 8, 1);
		MainActivity main = openPublicTab(null, null, 0);
		// No settings yet: the popup opens, and the retry button opens it again.
		assertTrue(popup() instanceof PublicSearchSettingsPopupWindow && popup().isShowing());
		popup().dismiss();
		View retry = main.findViewById(R.id.public_retry_settings_button);
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		assertTrue(popup().isShowing());
		int done = R.id.public_search_settings_popup_done_button;
		popup().getContentView().findViewById(done).performClick();
		assertEquals("请选择国家", hint(R.id.public_search_settings_popup_country_select).toString());

		row(R.id.public_search_settings_popup_country_select).performClick();
		choose("美国");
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
		assertTrue(!popup().isShowing());

		PagerSlidingTabStrip strip = waitForTabs(main);
		assertEquals("排行 英语 数学 科学 历史", tabTitles(strip));
		String user = ApiClient.getInstance(app).userId;
		assertEquals("like_desc us zh 7", AppKeyValue.getUser(app, user, "search_content_sort_key", "") + " "
				+ AppKeyValue.getUser(app, user, "search_content_country_key", "") + " "
				+ AppKeyValue.getUser(app, user, "search_content_languages_key", "") + " "
				+ AppKeyValue.getUser(app, user, "search_content_grade_number", ""));

		// Stored settings: the language row of a new popup loads the countries, then opens the
		// language menu; a country with one language has no language row.
		strip.getChildAt(1).performClick();
		row(R.id.public_search_settings_popup_language_select).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("英语,中文", String.join(",", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		choose("英语");
		row(R.id.public_search_settings_popup_country_select).performClick();
		choose("中国");
		assertEquals(View.GONE, row(R.id.public_search_settings_popup_language_select).getVisibility());
		row(R.id.public_search_settings_popup_grade_select).performClick();
		choose("初二");
		popup().getContentView().findViewById(done).performClick();
		waitFor(() -> tabTitles(strip).startsWith("排行 语文") || tabTitles(waitForTabs(main)).startsWith("排行 语文"));
		assertEquals("排行 语文 数学 英语 物理 生物 历史 地理 政治", tabTitles(waitForTabs(main)));
		// The subject pages are those of the new settings.
		waitFor(() -> page(main, 1) != null && shownText(page(main, 1)).contains("初二语文笔记"));
	}
}
