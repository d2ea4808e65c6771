/*
 * Sets up process-wide services when the application starts. It configures the universal image
 * loader and installs a default uncaught-exception handler that saves the crash's stack trace in
 * the default preferences before passing the crash on. On a later launch, reportUncaughtException,
 * which MainActivity calls, removes that stored trace and posts it with the OS version and device
 * model to the app_exceptions API. Each stored trace is therefore sent at most once.
 */
package com.bririlia.daniubiji;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.bririlia.daniubiji.util.AppCacheFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;

import org.json.JSONObject;

public class MainApplication extends Application {

	/**
	 * Report stack trace of uncaught exception.
	 * 
	 * @param context
	 *            current activity
	 */
	public static void reportUncaughtException(Context context) {
		// Any failure while reporting is only printed, so the caller's startup is never
		// interrupted.
		try {
			SharedPreferences preference = AppUtils.getDefaultPreferences(context);
			String stackTrace = preference.getString("uncaught_exception", null);
			if (!TextUtils.isEmpty(stackTrace)) {
				// The trace is removed before the upload is sent, so a failed upload loses it
				// instead of retrying on the next launch.
				preference.edit().remove("uncaught_exception").commit();
				ApiClient client = ApiClient.getInstance(context.getApplicationContext());
				HashMap params = client.buildParams("POST");
				params.put("stack_trace", stackTrace);
				params.put("os_version", Build.VERSION.RELEASE);
				params.put("model_name", Build.MODEL);
				String apiUrl = client.getApiUrl("app_exceptions");

				AQuery aq = new AQuery(context);
				aq.ajax(apiUrl, params, JSONObject.class, new DefaultAjaxCallback());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// universal image loader setup
	private void initImageLoader(Context context) {

		// Configures loader threads below normal priority, three threads, newest queued task
		// first, a 50 MB disk cache using AppCacheFileNameGenerator file names, and one cached
		// size per image in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new AppCacheFileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.threadPoolSize(3).tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// initialization of universal image loader
		initImageLoader(getApplicationContext());

		// store the stack trace of an uncaught exception; reportUncaughtException sends it
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous handler was captured above, before this replacement, so it can still be
		// chained to.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// commit writes synchronously, so the trace is stored before the crash continues.
				AppUtils.getDefaultPreferences(MainApplication.this).edit()
						.putString("uncaught_exception", Log.getStackTraceString(ex)).commit();
				// After the trace is saved, the previously installed handler, if any, carries on
				// its normal crash handling.
				if (defaultHandler != null)
					defaultHandler.uncaughtException(thread, ex);
			}
		});
	}

}
