/*
 * Closes the pull-to-refresh indicator of the fragment's grid when run, doing nothing if the
 * fragment's view or the grid is gone, which can happen since it is posted with a delay.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;

import com.bririlia.daniubiji.R;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

class RefreshCompleteRunnable implements Runnable {
    final PublicUnitFragment fragment;

    RefreshCompleteRunnable(PublicUnitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        View view = fragment.getView();
        if (view != null) {
            PullToRefreshGridView lv = (PullToRefreshGridView) view
                    .findViewById(R.id.content_public_list);
            if (lv != null) {
                lv.onRefreshComplete();
            }
        }
    }
}
