package com.bririlia.daniubiji;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: a fresh install of the app on a device with its own id, the stand-in
 * server behind it, and helpers that play Android's part (start what the app asks to start).
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	private static int devices;
	protected Application app;

	@Before
	public void freshInstall() throws Exception {
		// Robolectric gives each test a new Application and data folder, but keeps the statics.
		setStatic(ApiClient.class, "instance", null);
		setStatic(com.bririlia.daniubiji.KVS.DatabaseHelper.class, "mInstance", null);
		setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		app = RuntimeEnvironment.getApplication();
		// Android's part: install-time permissions and the device's id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("device-" + System.nanoTime() + "-" + (++devices));
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds; the server's replies come in meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next Activity the app asked Android to start, or null. */
	public Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits until the app asks Android to start the given Activity, and returns that intent. */
	public Intent waitForStart(Class<? extends Activity> type) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent next; found[0] == null && (next = nextStarted()) != null;)
				if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()))
					found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	/** A fresh install launched from the manifest: it registers a guest and restarts its main screen. */
	public MainActivity guest() {
		MainActivity first = launch();
		Intent restart = waitForStart(MainActivity.class);
		first.finish();
		return start(restart);
	}

	/** Starts an Activity the way Android would for the given intent. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Launches the app from the manifest's launcher entry. */
	public MainActivity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The texts of the shown TextViews under a view, one per line. */
	public static String shownText(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}
}
