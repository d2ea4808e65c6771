/*
 * Key listener for the update-progress dialog. The first back-key press dismisses the dialog, and
 * held repeats do nothing. onKey always returns true, so every key event is consumed and none
 * reaches the dialog's own handling.
 */
package com.bririlia.daniubiji;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

class DismissOnBackKeyListener implements DialogInterface.OnKeyListener {

	private final AlertDialog alertDialog;

	final UpdateProgressRunnable runnable;


	DismissOnBackKeyListener(UpdateProgressRunnable runnable, AlertDialog alertDialog) {
		this.runnable = runnable;
		this.alertDialog = alertDialog;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			alertDialog.dismiss();
		}
		return true;
	}

}
