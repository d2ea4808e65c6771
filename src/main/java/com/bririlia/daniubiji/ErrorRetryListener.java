package com.bririlia.daniubiji;

import android.content.DialogInterface;

/**
 * Any button using this listener opens the app's store page through the activity.
 */
class ErrorRetryListener implements DialogInterface.OnClickListener {

	final ErrorActivity activity;

	
	ErrorRetryListener(ErrorActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.openStorePage();	
	}

}
