/*
 * Saves a oneShot capture off the main thread and returns it to whoever started the camera.
 * saveImages writes the full image into the image directory, plus a thumbnail depending on the
 * activity's thumbType, and collects the paths and the image size as strings in a map.
 * showSaveResult turns that map into the activity's result and finishes it; a null map shows a
 * toast instead, and the camera stays open.
 */
package com.bririlia.daniubiji.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bririlia.daniubiji.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

class SaveImageTask extends AsyncTask<Bitmap, Void, HashMap> {

	private final WeakReference<CameraActivity> activityRef;
	final CameraActivity activity;

	public SaveImageTask(CameraActivity activity, CameraActivity cameraActivity) {
		super();
		this.activity = activity;
		this.activityRef = new WeakReference<CameraActivity>(cameraActivity);
	}

	protected HashMap saveImages(Bitmap[] args) {
		HashMap hashMap = null;
		if (activityRef != null) {
			CameraActivity activity = activityRef.get();
			File imageDir = CacheDirectoryHelper.getImageDir(activity);
			Bitmap bitmap = args[0];
			try {
				hashMap = new HashMap();

				String fileName = String.format("%d.jpg",
						System.currentTimeMillis());
				// With thumbType "none" no thumbnail is written and thumbFilePath is absent from
				// the map. "resize" scales with thumbSize as both bounds, and any other value
				// crops a thumbSize square.
				if (!this.activity.thumbType.equals("none")) {
					Bitmap thumb;
					if (!this.activity.thumbType.equals("resize")) {
						thumb = CacheDirectoryHelper.cropToSquare(bitmap,
								this.activity.thumbSize);
					} else {
						thumb = CacheDirectoryHelper.scaleBitmap(bitmap,
								this.activity.thumbSize, this.activity.thumbSize);
					}
					File thumbFile = new File(imageDir, fileName + ".thumb.jpg");
					FileOutputStream thumbFos = new FileOutputStream(thumbFile);
					thumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbFos);
					thumbFos.close();
					// The helper may return the original bitmap, which must stay alive because it
					// is written as the full image below.
					if (thumb != bitmap) {
						thumb.recycle();
					}

					hashMap.put("thumbFilePath", thumbFile.getPath());
				}

				// The full image is "<millis>.jpg.full.jpg" and its thumbnail is
				// "<millis>.jpg.thumb.jpg"; both use one timestamp.
				File contentFile = new File(imageDir, fileName + ".full.jpg");
				FileOutputStream fos = new FileOutputStream(contentFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				// The size is read before the bitmap is recycled, and is returned so the caller
				// needn't decode the file.
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				fos.close();
				bitmap.recycle();

				hashMap.put("filePath", contentFile.getPath());
				hashMap.put("width", String.valueOf(width));
				hashMap.put("height", String.valueOf(height));
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure returns null, so a partly filled map never reaches showSaveResult.
				hashMap = null;
			}
		}
		return hashMap;
	}

	protected void showSaveResult(HashMap hashMap) {
		CameraActivity activity = null;
		if (activityRef != null) {
			activity = activityRef.get();
		}
		if (hashMap != null) {
			if (this.activity.cropRatioX > 0 && this.activity.cropRatioY > 0) {
				this.activity.onImageSaved((String) hashMap.get("filePath"));
			}
			Intent intent = new Intent();
			intent.putExtra("filePath", (String) hashMap.get("filePath"));
			intent.putExtra("thumbFilePath",
					(String) hashMap.get("thumbFilePath"));
			// Width and height travel as strings in the map and are parsed back into ints here.
			intent.putExtra("width",
					Integer.valueOf((String) hashMap.get("width")));
			intent.putExtra("height",
					Integer.valueOf((String) hashMap.get("height")));
			this.activity.setResult(Activity.RESULT_OK, intent);
			this.activity.finish();
		} else {
			Toast.makeText(
					activity,
					AppUtils.getStringResource("camera_error_save_image",
							activity), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected HashMap doInBackground(Bitmap... args) {
		return saveImages(args);
	}

	@Override
	protected void onPostExecute(HashMap hashMap) {
		showSaveResult(hashMap);
	}
}
