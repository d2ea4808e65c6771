/*
 * Receives follow-state broadcasts and reads the user carried in the intent. Rows with that user's
 * id in the owning FriendsActivity's adapter get the new follow state, and the list is redrawn;
 * intents without a user are ignored.
 */
package com.bririlia.daniubiji.maintab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bririlia.daniubiji.model.FollowUser;
import com.bririlia.daniubiji.ui.FollowButton;

class FollowStateReceiver extends BroadcastReceiver {
	final FriendsActivity activity;

	FollowStateReceiver(FriendsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FollowUser friend = FollowButton.getUserFriendJsonFromIntent(intent);
		if (friend != null) {
			activity.mAdapter.updateCell(friend);
			activity.mAdapter.notifyDataSetChanged();
		}
	}
}
