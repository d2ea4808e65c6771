/*
 * Finishes the camera activity when the SD card error dialog's button is pressed, since no shot
 * can be stored there.
 */
package com.bririlia.daniubiji.camera;

import android.content.DialogInterface;

class ErrorDialogCloseListener implements DialogInterface.OnClickListener {
	final CameraActivity activity;

	ErrorDialogCloseListener(CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
