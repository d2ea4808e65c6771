/*
 * Turns one album image, given by its media store id, into an uploaded notebook page. It loads the
 * image through AppUtils.loadScaledBitmap with 990 by 990 bounds and rotates it by the requested
 * angle. It then writes the full JPEG and a 120 by 120 thumbnail into the cache directory and
 * hands both to PageUploadLauncher.startPageUpload. As an IntentService it handles queued requests
 * one at a time on a worker thread.
 */
package com.bririlia.daniubiji.camera;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.api.ApiUrls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StartPageUploadingFromAlbumService extends IntentService {

	public StartPageUploadingFromAlbumService() {
		super("StartPageUploadingFromAlbumService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int index = intent.getIntExtra("index", 0);
		int contentId = intent.getIntExtra("content_id", -1);
		long file_id = intent.getLongExtra("file_id", -1);
		int angle = intent.getIntExtra("angle", 0);

		// Negative ids, including the -1 defaults for missing extras, make the intent be ignored
		// silently.
		if (contentId >= 0 && file_id >= 0) {
			Bitmap bitmap = null;
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					String.valueOf(file_id));
			Bitmap sourceBitmap = AppUtils.loadScaledBitmap(
					getApplicationContext(), uri, 990, 990);

			if (sourceBitmap != null) {
				// For example, an angle of 90 swaps width and height. The unrotated source is
				// recycled once the rotated copy exists.
				if (angle != 0) {
					Matrix m = new Matrix();
					m.setRotate(angle);
					Bitmap rotateBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
							sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
					sourceBitmap.recycle();
					bitmap = rotateBitmap;
				} else {
					bitmap = sourceBitmap;
				}
			}

			if (bitmap != null) {
				File cacheDir = CacheDirectoryHelper.getCacheDir(this);

				// Without a cache directory the image is dropped and no message is shown.
				if (cacheDir != null) {
					// The index is appended after the millisecond timestamp, so images handled in
					// the same millisecond with different indexes get different names, e.g.
					// "<millis>0.jpg" and "<millis>1.jpg".
					String file_name = String.format("%d%d.jpg", System.currentTimeMillis(), index);
					File content_file;
					try {
						content_file = new File(cacheDir, file_name);
						FileOutputStream contentFos = new FileOutputStream(content_file);

						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, contentFos);
						contentFos.close();

						Bitmap thumbBitmap = CacheDirectoryHelper.scaleBitmap(bitmap, 120, 120);
						File thumb_file = new File(cacheDir, file_name + ".thumb.jpg");
						FileOutputStream thumbFos = new FileOutputStream(thumb_file);
						thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbFos);
						thumbFos.close();

						thumbBitmap.recycle();
						bitmap.recycle();

						StringBuilder postUrl = new StringBuilder();
						postUrl.append(ApiUrls.uploadPicUrl);
						postUrl.append(ApiClient.getInstance(
								getBaseContext()).getCommonQueryUrl(
								getBaseContext()));
						
						PageUploadLauncher.startPageUpload(this, contentId,
								postUrl.toString(), file_name, content_file.getAbsolutePath(), thumb_file.getAbsolutePath());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
