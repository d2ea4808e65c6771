/*
 * On each broadcast, flags the timeline tab fragment as needing a refresh, passing whether the
 * activity is in front. It then refreshes the badge count at once when the activity is in front,
 * and otherwise sets the activity's needRefreshBadge flag.
 */
package com.bririlia.daniubiji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bririlia.daniubiji.maintab.TimelineTabFragment;

class TimelineRefreshReceiver extends BroadcastReceiver {
	final MainActivity activity;

	TimelineRefreshReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		TimelineTabFragment timelineFragment = (TimelineTabFragment)activity.getSupportFragmentManager().findFragmentByTag("timeline");
		
		// The lookup returns null when no fragment tagged "timeline" has been added, and this step
		// is then skipped.
		if (timelineFragment != null) {
			timelineFragment.setNeedRefresh(activity.isInFront());
		}
		
		if (activity.isInFront()) {
			activity.refreshBadgeCount();
		} else {
			activity.needRefreshBadge = true;
		}
	}

}
