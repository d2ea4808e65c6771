/*
 * Starts background uploads of notebook pages. startPageUpload announces a page that is already
 * saved, marks its two cache files as uploading and starts PageUploadService.
 * startPageUploadingFromAlbum instead passes an album image id to
 * StartPageUploadingFromAlbumService, which saves the files and then calls startPageUpload itself.
 */
package com.bririlia.daniubiji.camera;

import android.content.Context;
import android.content.Intent;

public class PageUploadLauncher {
	public static void startPageUpload(Context context, int contentId,
			String postUrl, String fileName, String contentFilePath,
			String thumbFilePath) {
		// 显示上传状态
		Intent intent = new Intent();
		// This broadcast lets a listening screen show the page as uploading before the service
		// runs; it carries the thumbnail path for display.
		intent.setAction("com.bririlia.daniubiji.START_PAGE_UPLOADING");
		intent.putExtra("content_id", contentId);
		intent.putExtra("content_file_name", fileName);
		intent.putExtra("thumb_file_path", thumbFilePath);
		context.getApplicationContext()
				.sendBroadcast(intent);

		// These paths stay in the shared uploading collection until PageUploadService removes them
		// in its finally block, whether the upload succeeded or not.
		CacheDirectoryHelper.uploading.add(contentFilePath);
		CacheDirectoryHelper.uploading.add(thumbFilePath);

		Intent i = new Intent(context, PageUploadService.class);
		// The service gets content_id as a String, while the broadcast above carries it as an int.
		i.putExtra("content_id", String.valueOf(contentId));
		StringBuilder postUrlWithId = new StringBuilder();
		postUrlWithId.append(postUrl);
		// contentId is appended with "&", so postUrl must already contain a query part, as the
		// common query URL added by the callers does.
		postUrlWithId.append("&contentId=");
		postUrlWithId.append(String.valueOf(contentId));
		i.putExtra("post_url", postUrlWithId.toString());
		i.putExtra("file_name", fileName);
		i.putExtra("file_path", contentFilePath);
		i.putExtra("file_path_thumb", thumbFilePath);
		i.putExtra("angle", 0);
		context.startService(i);
	}

	// Does nothing.
	public static void clearUploadState(Context context, int contentId,
			String fileName, String thumbFilePath) {
	}

	public static void startPageUploadingFromAlbum(Context context, int index,
			int contentId, String postUrl, long file_id, int angle) {
		// postUrl is not forwarded; the album service builds its own upload URL.
		Intent intent = new Intent(context, StartPageUploadingFromAlbumService.class);

		intent.putExtra("index", index);
		intent.putExtra("content_id", contentId);
		intent.putExtra("file_id", file_id);
		intent.putExtra("angle", angle);
		context.startService(intent);
	}
}
