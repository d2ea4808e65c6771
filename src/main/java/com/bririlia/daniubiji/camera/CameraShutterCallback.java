/*
 * Shutter callback passed to takePicture; it does nothing when the shutter fires.
 */
package com.bririlia.daniubiji.camera;

import android.hardware.Camera;

class CameraShutterCallback implements Camera.ShutterCallback {
	final CameraActivity activity;

	CameraShutterCallback(CameraActivity activity) {
		this.activity = activity;

	}

	@Override
	public void onShutter() {

	}
}
