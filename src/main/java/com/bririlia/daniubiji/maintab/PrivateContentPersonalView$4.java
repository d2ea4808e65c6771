package com.bririlia.daniubiji.maintab;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PrivateContentPersonalView$4 implements PullToRefreshBase.OnLastItemVisibleListener {
  final PrivateContentPersonalView personalView;

  PrivateContentPersonalView$4(PrivateContentPersonalView privatecontentpersonalview) {
    personalView = privatecontentpersonalview;
  }

  @Override
  public void onLastItemVisible() {
    // Loads the next page for the current query. requestContents ignores the call while a request
    // runs or once all rows are loaded.
    personalView.requestContents(personalView.mCurrentQuery);
  }
}
