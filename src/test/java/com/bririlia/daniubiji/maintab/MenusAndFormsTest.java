/*
 * Robolectric tests for the main-tab menu screens and the support-mail, email and profile forms,
 * run against the test server. Menu rows are found by their label text and tapped, and
 * nextStarted() shows which screen or page opened. Forms are filled with type() and submitted
 * through the navigation bar's right text button. Because replies arrive asynchronously, each
 * outcome is polled with waitFor. Results are checked on screen and also read back from the server
 * with the auth token and user id that the ApiClient singleton holds after guest().
 */
package com.bririlia.daniubiji.maintab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.AppTestRunner;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.album.PhotoAlbumActivity;
import com.bririlia.daniubiji.camera.CameraActivity;
import com.bririlia.daniubiji.sign.AccountsTest;
import com.bririlia.daniubiji.sign.SignInActivity;
import com.bririlia.daniubiji.sign.SignUpActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenusAndFormsTest extends AppTest {
	/** The menu row with this label, or null. */
	public static View row(Activity menu, String label) {
		ViewGroup rows = (ViewGroup) menu.findViewById(R.id.base_menu_container);
		// Scans only the container's direct children. A child with no menu_item_label view is
		// skipped by the null check, and when labels repeat the first match wins.
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.menu_item_label);
			if (text != null && text.getText().toString().equals(label))
				return rows.getChildAt(i);
		}
		return null;
	}

	/**
	 * Taps the row, then reports where the started intent points: the class name for an explicit
	 * intent, or otherwise its data URI, which is how the web-page rows are told apart. A missing
	 * row, or no started intent, ends in a NullPointerException.
	 */
	private String opened(Activity menu, String label) {
		row(menu, label).performClick();
		Intent next = nextStarted();
		return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
	}

	/**
	 * Every form here submits through this navigation bar button.
	 */
	private static void clickDone(Activity form) {
		form.findViewById(R.id.navigation_bar_right_text_button).performClick();
	}

	/**
	 * Reads the profile straight from the server, so assertions see what was stored rather than
	 * what the screen shows. Checked exceptions are rethrown unchecked so the method can be called
	 * inside waitFor lambdas.
	 */
	private JSONObject myInfo() {
		try {
			return new JSONObject(callAs(ApiClient.getInstance(app).authToken, "/notebook/user/requestUserInfo"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void menuRowsOpenTheirScreens() {
		MainActivity main = guest();
		MainMenuActivity menu = start(new Intent(main, MainMenuActivity.class));
		// A guest menu has no sign-out row, so row() returns null.
		assertNull(row(menu, "退出登录"));
		assertEquals(SignInActivity.class.getName(), opened(menu, "登录"));
		assertEquals(SignUpActivity.class.getName(), opened(menu, "注册"));
		row(menu, "编辑个人资料").performClick();
		Intent profile = nextStarted();
		assertEquals(ProfileFormActivity.class.getName(), profile.getComponent().getClassName());
		// The profile screen receives the id as an int extra while ApiClient keeps it as a String,
		// hence String.valueOf. A result of -1 would mean the extra was missing.
		assertEquals(ApiClient.getInstance(app).userId, String.valueOf(profile.getIntExtra("user_id", -1)));
		assertEquals(MailAddressFormActivity.class.getName(), opened(menu, "更改邮箱"));
		assertEquals(SupportMailFormActivity.class.getName(), opened(menu, "联系客服"));
		assertEquals(ClearMenuActivity.class.getName(), opened(menu, "更多"));

		ClearMenuActivity clear = start(new Intent(menu, ClearMenuActivity.class));
		// The version row's label is menu_app_version formatted with the current appVersion. The
		// row is built disabled.
		View version = row(clear, app.getString(R.string.menu_app_version, ApiClient.getInstance(app).appVersion));
		assertFalse(version.isEnabled());
		// Terms and privacy open URLs rather than activities, so opened() returns the data string.
		// Only the path suffix is checked, which keeps the test independent of the server host.
		assertTrue(opened(clear, "服务条款").endsWith("/notebook/sytl.html"));
		assertTrue(opened(clear, "隐私政策").endsWith("/notebook/ymzc.html"));
	}

	@Test
	public void supportMailIsSentAndEmptyBodyRefused() {
		MainActivity main = guest();
		SupportMailFormActivity form = start(new Intent(main, SupportMailFormActivity.class));
		// Only the email is typed, so the empty body triggers the validation error.
		type(form, R.id.support_mail_form_email, "me@test.com");
		clickDone(form);
		TextView bodyError = (TextView) form.findViewById(R.id.support_mail_form_body_error);
		waitFor(() -> bodyError.getVisibility() == View.VISIBLE);
		assertEquals("内容不能为空", bodyError.getText().toString());
		// After a refused submit the progress overlay must be hidden again, so a validation
		// failure never leaves the form blocked.
		assertEquals(View.GONE, form.findViewById(R.id.base_form_progress).getVisibility());

		// nanoTime makes the body unique, so the lookup below cannot match a report stored by
		// another test on the shared server.
		String body = "找不到笔记 " + System.nanoTime();
		type(form, R.id.support_mail_form_body, body);
		clickDone(form);
		waitFor(form::isFinishing);
		// Checks every report the test server received. The |= keeps the flag true once any report
		// matches both the body and the email.
		boolean stored = false;
		for (Map<String, Object> report : AppTestRunner.server().reports())
			stored |= body.equals(report.get("body")) && "me@test.com".equals(report.get("email"));
		assertTrue(stored);
	}

	@Test
	public void emailIsLoadedAndChanged() throws Exception {
		// Two fresh addresses: the first is registered through AccountsTest.account so the server
		// refuses it as taken, and the second stays free for the successful change.
		String taken = AccountsTest.newEmail(), email = AccountsTest.newEmail();
		AccountsTest.account(taken);
		MainActivity main = guest();
		MailAddressFormActivity form = start(new Intent(main, MailAddressFormActivity.class));
		View progress = form.findViewById(R.id.base_form_progress);
		// The form first loads the stored address behind its progress overlay, and typing starts
		// only after that load has finished.
		waitFor(() -> progress.getVisibility() == View.GONE);
		type(form, R.id.mail_address_form_email, taken);
		clickDone(form);
		TextView error = (TextView) form.findViewById(R.id.mail_address_form_email_error);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("该邮箱已被使用", error.getText().toString());
		assertEquals(View.GONE, progress.getVisibility());

		type(form, R.id.mail_address_form_email, email);
		clickDone(form);
		waitFor(form::isFinishing);
		// A new form instance loads the address from the server, which proves the change was
		// stored and not just kept on screen.
		MailAddressFormActivity again = start(new Intent(main, MailAddressFormActivity.class));
		EditText field = (EditText) again.findViewById(R.id.mail_address_form_email);
		waitFor(() -> field.getText().toString().equals(email));
	}

	@Test
	public void profileIsEditedWithNewAvatar() throws Exception {
		MainActivity main = guest();
		ProfileFormActivity form = start(new Intent(main, ProfileFormActivity.class)
				.putExtra("user_id", Integer.valueOf(ApiClient.getInstance(app).userId)));
		EditText name = (EditText) form.findViewById(R.id.profile_form_name);
		// The name field is filled from the server profile, so it equals myInfo's name once the
		// load has finished.
		waitFor(() -> name.getText().toString().equals(myInfo().optString("name")));

		form.findViewById(R.id.profile_form_avatar_wp).performClick();
		// The avatar area opens a chooser dialog. Item 1 starts the photo album with crop_ratio_x
		// 1, and item 0 starts the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = nextStarted();
		assertEquals(PhotoAlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(1, album.getIntExtra("crop_ratio_x", 0));
		form.findViewById(R.id.profile_form_avatar_wp).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = nextStarted();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		// A real 480 by 480 JPEG is written to the cache because the form is handed its path in
		// thumbFilePath as the camera's result.
		File avatar = new File(app.getCacheDir(), "avatar.jpg");
		FileOutputStream out = new FileOutputStream(avatar);
		Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("thumbFilePath", avatar.getPath()));

		// Leaving with edits asks first.
		form.findViewById(R.id.navigation_bar_left_button).performClick();
		// The new avatar already counts as an edit, so the back button asks for confirmation
		// instead of finishing. The negative button keeps the form open.
		assertFalse(form.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();

		type(form, R.id.profile_form_name, "");
		clickDone(form);
		TextView nameError = (TextView) form.findViewById(R.id.profile_form_name_error);
		waitFor(() -> nameError.getVisibility() == View.VISIBLE);
		assertEquals("昵称不能为空", nameError.getText().toString());
		// The progress overlay must be hidden again after a refused submit.
		assertEquals(View.GONE, form.findViewById(R.id.base_form_progress).getVisibility());

		// The listener for the profile-changed broadcast is registered before saving, so the
		// single broadcast sent on success is captured. Its data extra carries the saved profile
		// as JSON.
		List<Intent> sent = broadcasts("ARCNotificationChangedMyProfile");
		type(form, R.id.profile_form_name, "小明");
		type(form, R.id.profile_form_introduction, "喜欢数学");
		clickDone(form);
		waitFor(form::isFinishing);
		waitFor(() -> sent.size() == 1);
		assertEquals("小明", new JSONObject(sent.get(0).getStringExtra("data")).getString("name"));
		JSONObject info = myInfo();
		assertEquals("小明", info.getString("name"));
		assertEquals("喜欢数学", info.getString("introduction"));
		// The stored profile must carry a thumb_url after the save that included the new avatar.
		assertTrue(info.has("thumb_url"));
	}

	@Test
	public void profileFormWithoutItsProfileCloses() {
		MainActivity main = guest();
		ProfileFormActivity form = start(new Intent(main, ProfileFormActivity.class)
				.putExtra("user_id", Integer.valueOf(ApiClient.getInstance(app).userId)));
		// The load callback is called directly with a network-error status, so the failure path
		// runs without a real reply. The form must then finish and toast message_error_101.
		form.requestUserInfoCallback(null, null, new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error"));
		assertTrue(form.isFinishing());
		assertEquals(app.getString(R.string.message_error_101), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchIdSwitchIsKept() throws Exception {
		MainActivity main = guest();
		// The same intent is reused below to open a second instance.
		Intent open = new Intent(main, ProfileFormActivity.class)
				.putExtra("user_id", Integer.valueOf(ApiClient.getInstance(app).userId));
		ProfileFormActivity form = start(open);
		View area = form.findViewById(R.id.my_search_id_search_enabled_wp);
		waitFor(() -> area.getVisibility() == View.VISIBLE);
		// The displayed search id must contain the server's my_data.search_id.
		assertTrue(shownText(form.findViewById(R.id.profile_form_my_search_id))
				.contains(myInfo().getJSONObject("my_data").getString("search_id")));
		Switch searchable = (Switch) form.findViewById(R.id.my_search_id_search_enabled);
		// Searchability starts off. Tapping the switch sends the change at once, with no Done tap,
		// and the server then reports searchable as true.
		assertFalse(searchable.isChecked());
		searchable.performClick();
		waitFor(() -> myInfo().optJSONObject("my_data").optBoolean("searchable"));

		// The second instance must show the switch as it is stored on the server.
		ProfileFormActivity again = start(open);
		Switch shown = (Switch) again.findViewById(R.id.my_search_id_search_enabled);
		waitFor(shown::isChecked);
	}
}
