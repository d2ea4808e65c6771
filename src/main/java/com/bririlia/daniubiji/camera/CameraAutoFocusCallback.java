/*
 * Takes the picture once autofocus ends, whether or not focusing succeeded, with the activity's
 * shutter and picture callbacks; any failure is only logged.
 */
package com.bririlia.daniubiji.camera;

import android.hardware.Camera;

class CameraAutoFocusCallback implements Camera.AutoFocusCallback {
	final CameraActivity activity;

	CameraAutoFocusCallback(CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		try {
			System.gc();
			camera.takePicture(activity.shutterCallback, null, activity.pictureCallback);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
