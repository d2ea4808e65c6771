/*
 * Downloads an update APK through the system DownloadManager into the public Downloads folder as
 * update_bdcApp.apk, and installs it. The constructor registers a DownloadCompleteReceiver on the
 * activity, removes any old copy of the file and queues the download. installApk opens the package
 * installer only when the file ends in .apk and carries this app's package name and signatures.
 * Otherwise it posts message 3 to UpdateHandler, which shows a failure toast.
 */
package com.bririlia.daniubiji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Arrays;

/**
 * 下载安装文件
 */ 
public class ApkDownloader {
	/**
	 * The same path that the download request writes to.
	 */
	File destFile ;
	Activity activity;
	private DownloadManager downloadManager;
	Handler handler = new UpdateHandler(this);

	@SuppressLint("NewApi") public ApkDownloader(Activity activity,String url)
	{
		this.activity = activity;
		DownloadCompleteReceiver receiver = new DownloadCompleteReceiver(this);
		this.activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));  //注册广播接收者，监听下载状态
		downloadManager = (DownloadManager)this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));  //指定下载地址
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);  //设置下载的网络类型
		request.setShowRunningNotification(true);  //设置显示下载界面
		request.setVisibleInDownloadsUi(true);
		request.setTitle("秘籍君");

		//如果文件已存在，删除旧文件
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"update_bdcApp.apk");
		// Removes a file left by an earlier run, so destFile does not point at an old package.
		if ( f.exists() )
			f.delete();


		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update_bdcApp.apk");  //设置下载文件在SDCard存放的位置
		destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"update_bdcApp.apk");

		downloadManager.enqueue(request);  //开始下载
	}

	//安装apk文件
	protected void installApk(File file) {
		String type = "application/vnd.android.package-archive";


		// Both checks must pass; a file with a different name ending, package or signer goes to
		// the failure message instead of the installer.
		if (file.toString().endsWith(".apk") && isSignedLikeThisApp(file)) {
			Intent intent = new Intent();

			//执行动作  
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), type);
			activity.startActivity(intent);

		}
		else
		{
			Message msg = new Message();
			// Code 3 is the only case UpdateHandler acts on.
			msg.what = 3;
			handler.sendMessage(msg);
		}

	}    

	//确认安装包与当前应用的包名和签名一致
	private boolean isSignedLikeThisApp(File file) {
		// Returns false on any exception, when the archive can't be parsed or has no signatures,
		// or when its package name differs from this app's.
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !activity.getPackageName().equals(archive.packageName))
				return false;
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same number of signatures, matching in the same order.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}

}
