/*
 * Robolectric tests of the account flows: signing in from the timeline, signing up from the main
 * menu, signing out, and reauthenticating when the server does not answer. Each test first
 * registers an account through the sign-up path, using otherUser()'s token. It then opens the app
 * as a guest and drives the forms with typed text and clicks. The checks are on the toasts, the
 * started intents, ApiClient's userId and the stored user_login. Requests that go to the server
 * are followed by waitFor or waitForStart before any assertion, while the form's own checks are
 * asserted right after the click.
 */
package com.bririlia.daniubiji.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.maintab.MainMenuActivity;
import com.bririlia.daniubiji.maintab.MenusAndFormsTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTest {
	/** An account another device signed up with (password secret1); returns its id. */
	public static String account(String email) throws Exception {
		// The account is signed up under otherUser()'s token, so it is made apart from the guest
		// this test later opens. The returned id is what userId() must equal after a sign-in.
		return new JSONObject(call("/notebook/user/sign_up", "authToken", otherUser(), "email", email, "password",
				"secret1", "password_confirmation", "secret1")).getString("id");
	}

	public static String newEmail() {
		// The nanosecond clock gives a new address on each call, so a "taken" email only occurs
		// where a test registers one on purpose.
		return "u" + System.nanoTime() + "@test.com";
	}

	static void confirm() {
		// Presses OK on the newest dialog, then drains the main looper so the dialog's action has
		// run before the caller asserts anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String userId() {
		return ApiClient.getInstance(app).userId;
	}

	@Test
	public void signInFromTimelineSwitchesToThatUser() throws Exception {
		String email = newEmail(), id = account(email);
		MainActivity main = guest();
		main.findViewById(R.id.timeline_tab_header).findViewById(R.id.navigation_bar_right_text_button).performClick();
		SignInActivity form = start(waitForStart(SignInActivity.class));

		// The forgot-password link must open a browser view of the password page, and the sign-up
		// link must start SignUpActivity.
		form.findViewById(R.id.sign_in_form_forgot_password).performClick();
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/users/password/new"));
		form.findViewById(R.id.sign_in_form_to_sign_up_link).performClick();
		assertEquals(SignUpActivity.class.getName(), nextStarted().getComponent().getClassName());

		View submit = form.findViewById(R.id.sign_in_form_submit_button);
		// These two toasts come from the form's own checks (a malformed email, then a 5-character
		// password), so they are asserted right after the click with no waiting.
		type(form, R.id.sign_in_form_email, "not-an-email");
		type(form, R.id.sign_in_form_password, "secret1");
		submit.performClick();
		assertEquals("请输入正确的账号", ShadowToast.getTextOfLatestToast());
		type(form, R.id.sign_in_form_email, email);
		type(form, R.id.sign_in_form_password, "12345");
		submit.performClick();
		assertEquals("密码不能为空且不少于6位", ShadowToast.getTextOfLatestToast());

		type(form, R.id.sign_in_form_password, "secret2");
		submit.performClick();
		// The wrong password only shows its toast once the server replies; the test waits for the
		// submit button to be visible again before reading it.
		waitFor(() -> submit.getVisibility() == View.VISIBLE);
		assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());

		type(form, R.id.sign_in_form_password, "secret1");
		submit.performClick();
		start(waitForStart(MainActivity.class));
		assertEquals(id, userId());
		assertEquals(email, AppKeyValue.getCommon(app, "user_login"));
		// A successful sign-in starts MainActivity and finishes the form.
		assertTrue(form.isFinishing());
	}

	@Test
	public void signUpTurnsTheGuestIntoAnAccount() throws Exception {
		// a dot before the "@", a subdomain and no ".com" make a valid address too
		String taken = newEmail(), email = "li.ming" + System.nanoTime() + "@mail.test.cn";
		// Registering this address first makes the first complete submit meet the server's
		// duplicate-email check.
		account(taken);
		MainActivity main = guest();
		String guestId = userId();
		MainMenuActivity menu = start(new Intent(main, MainMenuActivity.class));
		MenusAndFormsTest.row(menu, "注册").performClick();
		SignUpActivity form = start(waitForStart(SignUpActivity.class));

		form.findViewById(R.id.sign_up_form_term_of_service).performClick();
		assertTrue(nextStarted().getDataString().endsWith("/notebook/sytl.html"));

		View submit = form.findViewById(R.id.sign_up_form_submit_button);
		type(form, R.id.sign_up_form_email, taken);
		type(form, R.id.sign_up_form_password, "secret1");
		// The trailing space makes the confirmation differ from the password, so the mismatch
		// toast shows after the confirm dialog.
		type(form, R.id.sign_up_form_password_confirmation, "secret1 ");
		submit.performClick();
		confirm();
		assertEquals("2次输入密码不一致", ShadowToast.getTextOfLatestToast());

		type(form, R.id.sign_up_form_password_confirmation, "secret1");
		submit.performClick();
		confirm();
		TextView emailError = (TextView) form.findViewById(R.id.sign_up_form_email_error);
		// The duplicate error arrives from the server and is shown under the email field; the
		// submit button stays visible for a retry.
		waitFor(() -> emailError.getVisibility() == View.VISIBLE);
		assertEquals("该邮箱已被注册", emailError.getText().toString());
		assertEquals(View.VISIBLE, submit.getVisibility());

		type(form, R.id.sign_up_form_email, email);
		submit.performClick();
		confirm();
		start(waitForStart(MainActivity.class));
		// Signing up turns the current guest into the account, so the id stays the guest's.
		assertEquals(guestId, userId());
		assertEquals(email, AppKeyValue.getCommon(app, "user_login"));
		assertEquals(View.GONE, emailError.getVisibility());

		// The account's own uiid is no guest's: signing out signs the device up as a new guest.
		signOut(main);
		assertNotEquals(guestId, userId());
		assertEquals("", AppKeyValue.getCommon(app, "user_login"));
	}

	@Test
	public void signOutReturnsToTheDevicesGuest() throws Exception {
		String email = "li.ming" + System.nanoTime() + "@mail.test.cn", id = account(email);
		MainActivity main = guest();
		String guestId = userId();
		SignInActivity form = start(new Intent(main, SignInActivity.class));
		type(form, R.id.sign_in_form_email, email);
		type(form, R.id.sign_in_form_password, "secret1");
		form.findViewById(R.id.sign_in_form_submit_button).performClick();
		start(waitForStart(MainActivity.class));
		assertEquals(id, userId());

		signOut(main);
		assertEquals(guestId, userId());
		assertEquals("", AppKeyValue.getCommon(app, "user_login"));
	}

	@Test
	public void signInWithNoReplyKeepsTheDevicesGuest() {
		guest();
		// The stored uiid is kept so the test can show that a failed reauthentication leaves it
		// unchanged.
		String guestId = userId(), uiid = AppKeyValue.getCommon(app, "uiid");
		ApiClient client = ApiClient.getInstance(app);
		String server = client.serviceUrl;
		client.serviceUrl = "http://127.0.0.1:1"; // nothing answers there
		client.reauthenticate(app);
		// Gives the unanswered request a second to fail before the check.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(uiid, AppKeyValue.getCommon(app, "uiid"));

		// With the real address restored, reauthenticating signs in as the same guest and returns
		// to MainActivity.
		client.serviceUrl = server;
		client.reauthenticate(app);
		start(waitForStart(MainActivity.class));
		assertEquals(guestId, userId());
	}

	private void signOut(Activity from) {
		MainMenuActivity menu = start(new Intent(from, MainMenuActivity.class));
		// A signed-in menu has no sign-up row, so this assertion shows an account is signed in
		// before the sign-out.
		assertNull(MenusAndFormsTest.row(menu, "注册"));
		MenusAndFormsTest.row(menu, "退出登录").performClick();
		confirm();
		start(waitForStart(MainActivity.class));
		assertTrue(menu.isFinishing());
	}
}
