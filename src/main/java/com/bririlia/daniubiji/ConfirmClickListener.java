/*
 * On a dialog button click, asks the stored MainActivity to download the update from the URL given
 * at construction.
 */
package com.bririlia.daniubiji;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;
	
	private final String url;


	ConfirmClickListener(MainActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.downloadUpdate(url);
    
	}

}
