/*
 * Dialog button listener whose click does nothing, so pressing the button only has the dialog's
 * own effect.
 */
package com.bririlia.daniubiji;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	
	CancelClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//do nothing
	}

}
