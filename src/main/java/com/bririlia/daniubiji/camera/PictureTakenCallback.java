/*
 * Receives the captured JPEG, stops the preview so the frame stays still while the user decides,
 * decodes it on the calling thread and hands the bitmap to PreviewBitmapTask.
 */
package com.bririlia.daniubiji.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

class PictureTakenCallback implements Camera.PictureCallback {
	final CameraActivity activity;

	PictureTakenCallback(CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPictureTaken(
			final byte[] bytes, final Camera camera) {
		camera.stopPreview();
		
		Bitmap bitmap = CameraActivity.decodeBytes(bytes);
		new PreviewBitmapTask(activity, activity).execute(bitmap);
	}
}
