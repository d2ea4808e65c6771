/*
 * Receives like-change broadcasts and applies the notebook id, like flag and new count from the
 * intent to the fragment's grid adapter, redrawing the grid only when the adapter returns an index
 * of zero or more.
 */
package com.bririlia.daniubiji.maintab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChangedLikeReceiver extends BroadcastReceiver {
    final PublicUnitFragment fragment;

    ChangedLikeReceiver(PublicUnitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int contentId = intent.getIntExtra("content_id", -1);
        boolean like = intent.getBooleanExtra("like", false);
        int newLikeCount = intent.getIntExtra("new_like_count", 0);
        // A missing id reads as -1 and is ignored.
        if (contentId >= 0) {
            int index = fragment.mAdapter.changedLikeCount(contentId, like, newLikeCount);
            if (index >= 0) {
                fragment.mAdapter.notifyDataSetChanged();
            }
        }
    }
}
