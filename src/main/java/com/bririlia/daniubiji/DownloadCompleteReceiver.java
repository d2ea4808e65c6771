/*
 * Tied to one ApkDownloader: every broadcast it receives installs that downloader's destFile, and
 * the intent's contents are never read.
 */
package com.bririlia.daniubiji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the downloaded update to ApkDownloader's install step once the download manager reports
 * it complete.
 */
class DownloadCompleteReceiver extends BroadcastReceiver {
	final ApkDownloader downloader;

	DownloadCompleteReceiver(ApkDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		downloader.installApk(downloader.destFile);
	}
}
