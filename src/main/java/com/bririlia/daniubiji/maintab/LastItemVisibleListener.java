/*
 * Loads the next page when the grid's last cell comes into view, reusing the fragment's current
 * query; the fragment's own guards refuse duplicate or finished loads.
 */
package com.bririlia.daniubiji.maintab;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class LastItemVisibleListener implements PullToRefreshBase.OnLastItemVisibleListener {
    final PublicUnitFragment fragment;

    LastItemVisibleListener(PublicUnitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLastItemVisible() {
        fragment.requestPublicContents(fragment.mCurrentQuery);
    }
}
