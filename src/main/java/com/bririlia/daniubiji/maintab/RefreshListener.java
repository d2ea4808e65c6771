/*
 * Turns a pull on the grid into a refresh of the fragment's first page; while a load is running
 * the fragment only closes the indicator.
 */
package com.bririlia.daniubiji.maintab;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class RefreshListener implements PullToRefreshBase.OnRefreshListener {
    final PublicUnitFragment fragment;

    RefreshListener(PublicUnitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        fragment.requestRefreshPublicContents();
    }
}
