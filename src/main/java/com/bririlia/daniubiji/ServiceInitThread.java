package com.bririlia.daniubiji;

import android.os.Looper;

class ServiceInitThread extends Thread {

	final MainActivity activity;
	private final String userName;

	
	ServiceInitThread(MainActivity activity, String url) {
		this.activity = activity;
		userName = url;
	}
	
	@Override
	public void run() {
		// Gives this thread a Looper before ApkDownloader is built; a thread may prepare only
		// once.
		Looper.prepare();
		activity.helper = new ApkDownloader(activity, userName);
	}

}
