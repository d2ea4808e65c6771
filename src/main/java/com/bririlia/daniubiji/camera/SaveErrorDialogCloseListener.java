/*
 * Finishes the camera activity when the save error dialog is closed, so the user leaves the
 * screen.
 */
package com.bririlia.daniubiji.camera;

import android.content.DialogInterface;

class SaveErrorDialogCloseListener implements DialogInterface.OnClickListener {
	final CameraActivity activity;
	SaveErrorDialogCloseListener(CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
