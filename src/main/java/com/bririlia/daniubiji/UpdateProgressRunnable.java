/*
 * Shows a dialog with a fixed title and message that neither the back key's normal cancel nor a
 * touch outside can close.
 */
package com.bririlia.daniubiji;

import android.app.AlertDialog;

class UpdateProgressRunnable implements Runnable {
	
	final MainActivity activity;
	
	UpdateProgressRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("发现新版本,正在下载").setMessage( "请稍后 ...").create();
		alertDialog.show();
		alertDialog.setCancelable(false);
		// Because the dialog is not cancelable, the back key would otherwise do nothing; this
		// listener dismisses the dialog on the first back press.
		alertDialog.setOnKeyListener(new DismissOnBackKeyListener(UpdateProgressRunnable.this, alertDialog));
		alertDialog.setCanceledOnTouchOutside(false);
	}
}
