/*
 * Shrinks a captured bitmap off the main thread, then shows it in the activity's image view
 * together with the use/cancel controls. Width is capped at 990 pixels and the aspect ratio is
 * kept; the intermediate bitmaps are recycled, so only the copy survives.
 */
package com.bririlia.daniubiji.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class PreviewBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {

	private final WeakReference<CameraActivity> activityRef;
	final CameraActivity activity;

	public PreviewBitmapTask(CameraActivity activity,
			CameraActivity cameraActivity) {
		super();
		this.activity = activity;
		this.activityRef = new WeakReference<CameraActivity>(cameraActivity);
	}

	protected Bitmap processBitmaps(Bitmap[] args) {
		if (activityRef == null) {
			return null;
		}
		CameraActivity activity = activityRef.get();
		if (activity == null) {

		}
		// This stays null if any step throws, including when the input is null because decoding
		// failed; showPreview then shows the save error dialog.
		Bitmap bitmap = null;

		try {
			Bitmap rawBitmap = args[0];
			Bitmap copyBitmap = null;
			int w = rawBitmap.getWidth();
			int h = rawBitmap.getHeight();
			// For example, a 3264 by 2448 shot gets the scale 990/3264, about 0.303, which gives
			// roughly 990 by 742.
			if (w > 990) {
				Matrix m = new Matrix();
				float scale = 990.0f / w;
				m.postScale(scale, scale);
				Bitmap scaledBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, w, h, m, true);
				rawBitmap.recycle();
				copyBitmap = CacheDirectoryHelper.copyBitmap(scaledBitmap);
				scaledBitmap.recycle();
			} else {
				copyBitmap = CacheDirectoryHelper.copyBitmap(rawBitmap);
				rawBitmap.recycle();
				
			}
			bitmap = copyBitmap;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Runs on the main thread through onPostExecute; nothing is shown if the weakly held activity
	 * is gone.
	 */
	protected void showPreview(Bitmap bitmap) {
		if (activityRef != null) {
			if (bitmap == null) {
				activity.showSaveError();
			}
			CameraActivity activity = activityRef.get();
			if (activity != null) {
				activity.imageView.setImageBitmap(bitmap);
				this.activity.showSelectControls();
			}
		}
	}

	@Override
	protected Bitmap doInBackground(Bitmap... args) {
		return processBitmaps(args);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		showPreview(bitmap);
	}
}
