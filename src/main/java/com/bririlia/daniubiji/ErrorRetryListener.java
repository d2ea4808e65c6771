package com.bririlia.daniubiji;

import android.content.DialogInterface;

/**
 * Any button using this listener exits the application through the activity.
 */
class ErrorRetryListener implements DialogInterface.OnClickListener {

	final ErrorActivity activity;

	
	ErrorRetryListener(ErrorActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.exitApplication();	
	}

}
