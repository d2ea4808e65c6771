/*
 * On each broadcast, refreshes the activity's badge count at once if the activity is in front;
 * otherwise it only sets the activity's needRefreshBadge flag.
 */
package com.bririlia.daniubiji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectivityReceiver extends BroadcastReceiver {
	final MainActivity activity;

	ConnectivityReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.isInFront()) {
			activity.refreshBadgeCount();
		} else {
			activity.needRefreshBadge = true;
		}
	}

}
