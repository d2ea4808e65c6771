/*
 * Receives comment-created broadcasts and adds the new comment count to the matching notebook in
 * the fragment's grid adapter, redrawing the grid only when the adapter returns an index of zero
 * or more.
 */
package com.bririlia.daniubiji.maintab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CreatedCommentReceiver extends BroadcastReceiver {
    final PublicUnitFragment fragment;

    CreatedCommentReceiver(PublicUnitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int contentId = intent.getIntExtra("content_id", -1);
        int newCommentsCount = intent.getIntExtra("new_comments_count", 0);
        // Skips a missing id (-1) or a count of zero.
        if (contentId >= 0 && newCommentsCount > 0) {
            int index = fragment.mAdapter.addCommentsCount(contentId, newCommentsCount);
            if (index >= 0) {
                fragment.mAdapter.notifyDataSetChanged();
            }
        }
    }
}
