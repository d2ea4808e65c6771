package com.bririlia.daniubiji.maintab;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PrivateContentPersonalView$3 implements PullToRefreshBase.OnRefreshListener {
  final PrivateContentPersonalView personalView;

  PrivateContentPersonalView$3(PrivateContentPersonalView privatecontentpersonalview) {
    personalView = privatecontentpersonalview;
  }

  @Override
  public void onRefresh(PullToRefreshBase pulltorefreshbase) {
    // A pull refresh keeps the current search query and reloads from offset 0 without footer text.
    personalView.requestRefreshContents(false, personalView.mCurrentQuery);
  }
}
