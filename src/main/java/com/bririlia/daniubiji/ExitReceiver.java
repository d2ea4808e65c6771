/*
 * Finishes its BaseActivity whenever it receives a broadcast; the intent is not inspected, so the
 * filter set in BaseActivity decides which broadcasts trigger it.
 */
package com.bririlia.daniubiji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ExitReceiver extends BroadcastReceiver {
	final BaseActivity activity;

	ExitReceiver(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
