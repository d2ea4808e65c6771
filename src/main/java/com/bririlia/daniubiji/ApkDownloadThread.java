/*
 * Runs on its own thread: it prepares a Looper there, then builds an ApkDownloader for the URL and
 * stores it in the activity's apkDownloader field.
 */
package com.bririlia.daniubiji;

import android.os.Looper;

class ApkDownloadThread extends Thread {

	final MainActivity activity;
	private final String url;

	
	ApkDownloadThread(MainActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}
	
	@Override
	public void run() {
		// Gives this thread a Looper before ApkDownloader is built; a thread may prepare only
		// once.
		Looper.prepare();
		activity.apkDownloader = new ApkDownloader(activity, url);
	}

}
