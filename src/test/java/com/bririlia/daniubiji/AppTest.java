/*
 * Gives each test a fresh install and the tools to drive it. Before every test it clears
 * singletons that survive Robolectric's per-test reset, grants the install-time permissions and
 * gives the device an id no earlier test used, so the server sees a new device. Tests drive
 * screens through start, close and launch, which share the started map so close can run a full
 * lifecycle, and waitFor pumps the main looper while the server answers on its own threads. The
 * static HTTP helpers act as other devices do: callAs adds a token to call, and notebook and
 * publish build on callAs.
 */
package com.bririlia.daniubiji;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: a fresh install of the app on a device with its own id, the stand-in
 * server behind it, helpers that play Android's part (start what the app asks to start, scroll,
 * pull) and helpers that act on the server as the app on other devices does.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	/**
	 * Counts installs over the whole JVM, because statics outlive each test, so two ids made in
	 * the same nanosecond still differ.
	 */
	private static int devices;
	/**
	 * Encoded on the first upload, then reused for every part of every later upload.
	 */
	private static byte[] jpeg;
	protected Application app;
	/**
	 * Filled only by start; close looks the controller up here, so close needs an activity that
	 * start created.
	 */
	private final Map<Activity, ActivityController<?>> started = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void freshInstall() throws Exception {
		// Robolectric gives each test a new Application and data folder, but keeps the statics.
		setStatic(ApiClient.class, "instance", null);
		// Clearing these fields leaves no instance from the previous test's Application or data
		// folder in these classes.
		setStatic(com.bririlia.daniubiji.KVS.DatabaseHelper.class, "mInstance", null);
		setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		app = RuntimeEnvironment.getApplication();
		// Android's part: install-time permissions and the device's id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		// The id looks like "device-<nanoTime>-3" for the third install, so each test registers as
		// a new device.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("device-" + System.nanoTime() + "-" + (++devices));
	}

	/**
	 * Writes a static field, private ones too through setAccessible; the null target works because
	 * the field is static, and a renamed field fails with NoSuchFieldException.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds; the server's replies come in meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		// A wall-clock deadline of 30 s, because the server replies in real time and not on the
		// looper's clock.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Runs every task now due on the main looper, such as reply callbacks, then sleeps 5
			// ms so the server's threads can go on.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more pass after the condition holds, so work queued by whatever made it true has run
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next Activity the app asked Android to start, or null. */
	public Intent nextStarted() {
		// Each call takes one intent off the queue, so a second call returns the next one.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits until the app asks Android to start the given Activity, and returns that intent. */
	public Intent waitForStart(Class<? extends Activity> type) {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Drains the queue until a match: intents for other activities are taken and dropped,
			// and those after the match stay queued. With [Walk, Main] queued and type
			// MainActivity, Walk is dropped and Main returned.
			for (Intent next; found[0] == null && (next = nextStarted()) != null;)
				if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()))
					found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	/** A fresh install launched from the manifest: it registers a guest and restarts its main screen. */
	public MainActivity guest() {
		// The first launch registers the guest and asks for a restart; closing it before the
		// restart leaves one main screen with receivers.
		MainActivity first = launch();
		Intent restart = waitForStart(MainActivity.class);
		close(first);
		return start(restart);
	}

	/** Starts an Activity the way Android would for the given intent. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent intent) {
		try {
			// The intent must name an explicit component; the class comes from that name.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent);
			// setup takes the activity through create, start, resume and visible, as a launch
			// would.
			T activity = controller.setup().get();
			started.put(activity, controller);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes a screen for good, as Android does with a finished one: its receivers go, so two main
	 * screens never answer the same broadcast.
	 */
	public void close(Activity activity) {
		activity.finish();
		// finish only marks the activity; the controller runs pause, stop and destroy so its
		// receivers and callbacks end.
		started.get(activity).pause().stop().destroy();
	}

	/** Launches the app from the manifest's launcher entry. */
	public MainActivity launch() {
		// The launcher intent is resolved from the manifest, as the home screen does.
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The texts of the shown TextViews under a view, one per line. */
	public static String shownText(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// A view that is INVISIBLE or GONE is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Buttons and EditTexts are TextViews too; empty texts add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}

	/** Types text into the form field with this id. */
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The user types a query and taps the keyboard's search key. */
	public static void search(EditText text, String query) {
		text.setText(query);
		// Calls the field's editor action as the search key would, which runs the field's action
		// listener.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Android's part: the user scrolled to the end of the list. */
	public static void scrollToEnd(PullToRefreshAdapterViewBase<?> list) {
		// Reports first visible 0, visible count and total count both equal to the item count;
		// with 20 items that is (0, 20, 20), so the last item counts as visible.
		int count = list.getRefreshableView().getAdapter().getCount();
		list.onScroll(list.getRefreshableView(), 0, count, count);
		// The idle state after that scroll is what raises the end-of-list callback.
		list.onScrollStateChanged(list.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The user pulls the list down from its top and lets go. */
	public static void pull(View list) {
		// One down time for the whole gesture; x stays at 50 while y goes 10, 40, 70, then jumps
		// to 900 and is let go there, a drag of 890 px down.
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 },
				{ MotionEvent.ACTION_MOVE, 70 }, { MotionEvent.ACTION_MOVE, 900 }, { MotionEvent.ACTION_UP, 900 } })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 50, step[1], 0));
	}

	/** Receives the app's local broadcasts of one action. */
	public static List<Intent> broadcasts(String action) {
		List<Intent> got = new ArrayList<Intent>();
		// Registers on the LocalBroadcastManager of this test's Application; the list fills as
		// matching intents are delivered, so a test reads it after waitFor.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(action));
		return got;
	}

	/**
	 * One plain HTTP call to the stand-in server, as the app on another device makes it: GET when no
	 * form values are given, else a form POST of the key/value pairs. Returns the body.
	 */
	public static String call(String pathAndQuery, String... form) throws Exception {
		// With no form values the request stays a GET.
		HttpURLConnection c = connect(pathAndQuery);
		if (form.length > 0) {
			StringBuilder b = new StringBuilder();
			// Reads the values in key/value pairs; an odd last key has no pair and is dropped, so
			// ["a", "1", "b"] gives "a=1".
			for (int i = 0; i + 1 < form.length; i += 2)
				b.append(b.length() > 0 ? "&" : "").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			// Enabling output makes HttpURLConnection send a POST.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		return body(c);
	}

	/** The same call with that user's token. */
	public static String callAs(String token, String path, String... form) throws Exception {
		// Adds the token with "&" if the path has a query, else "?": "/x?a=1" becomes
		// "/x?a=1&auth_token=T". The token is not URL-encoded.
		return call(path + (path.contains("?") ? "&" : "?") + "auth_token=" + token, form);
	}

	/** A multipart POST with a small JPEG for each file name, as the app's uploads send them. */
	public static String upload(String pathAndQuery, String... fileNames) throws Exception {
		// A 30 by 40 RGB image that is all black, encoded as JPEG.
		if (jpeg == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", out);
			jpeg = out.toByteArray();
		}
		HttpURLConnection c = connect(pathAndQuery);
		c.setDoOutput(true);
		// Each part is a "--xyz" line, its headers, a blank line, the image bytes and CRLF;
		// "--xyz--" closes the body, so with no file names only the closing line is sent.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
		OutputStream out = c.getOutputStream();
		for (String file : fileNames) {
			out.write(("--xyz\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file
					+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(jpeg);
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write("--xyz--\r\n".getBytes(StandardCharsets.UTF_8));
		return body(c);
	}

	private static HttpURLConnection connect(String pathAndQuery) throws Exception {
		// The port comes from the runner's server, which the runner's constructor starts before
		// any test runs.
		return (HttpURLConnection) new URL("http://127.0.0.1:" + AppTestRunner.server().getPort() + pathAndQuery)
				.openConnection();
	}

	private static String body(HttpURLConnection c) throws Exception {
		// Codes of 400 and up are read from the error stream, since getInputStream throws on them;
		// the caller gets the server's error body instead of an exception.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The auth_token of a new user on another device. */
	public static String otherUser() throws Exception {
		// The "other-" prefix keeps these ids apart from the "device-" ids of installs.
		return new JSONObject(call("/notebook/user/initGuest?deviceId=other-" + System.nanoTime())).getString("auth_token");
	}

	/** The id of the token's user. */
	public static int userId(String token) throws Exception {
		return new JSONObject(callAs(token, "/notebook/user/requestUserInfo")).getInt("id");
	}

	/** The token's user follows that user. */
	public static void follow(String token, int friendId) throws Exception {
		callAs(token, "/notebook/user/setFollow?isfollow=true&friendid=" + friendId);
	}

	/** A new notebook of the token's user with that name and the other form values given; its id. */
	public static int notebook(String token, String name, String... form) throws Exception {
		// name and its value go first, then the caller's pairs in their order.
		String[] all = new String[form.length + 2];
		all[0] = "name";
		all[1] = name;
		System.arraycopy(form, 0, all, 2, form.length);
		// The new notebook's id is read from contentInfo in the server's reply.
		return new JSONObject(callAs(token, "/notebook/notebook/saveNotebook", all)).getJSONObject("contentInfo").getInt("id");
	}

	/** A notebook of the token's user, public under these settings; its id. */
	public static int publish(String token, String name, String country, String language, int grade, int subject)
			throws Exception {
		// grade and subject are sent as decimal strings.
		return notebook(token, name, "public_flg", "true", "country_key", country, "languages_key", language,
				"grade_number", "" + grade, "subject_number", "" + subject);
	}
}
