/*
 * Runs the Runnable given at construction when the dialog button is clicked; showConfirmDialog
 * attaches it to the negative button. A null Runnable makes the click do nothing more.
 */
package com.bririlia.daniubiji;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {

	private final Runnable callback;


	NegativeClickListener(Runnable onClickListener) {
		callback = onClickListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(callback != null) {
			callback.run();
		}	
	}

}
