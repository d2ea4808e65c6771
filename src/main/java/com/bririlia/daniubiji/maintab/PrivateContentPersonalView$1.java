package com.bririlia.daniubiji.maintab;

import android.widget.FrameLayout;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.AppUtils;

class PrivateContentPersonalView$1 implements Runnable {
  final PrivateContentPersonalView personalView;

  PrivateContentPersonalView$1(PrivateContentPersonalView privatecontentpersonalview) {
    personalView = privatecontentpersonalview;
  }

  @Override
  public void run() {
    // Same hint as mDelayShowHelp. It needs mParentActivity set and the help container present in
    // the inflated layout.
    AppUtils.showBottomHint("howto_personal_notebook", personalView.getResources().getString(R.string.help_message_howto_personal_notebook), personalView.mParentActivity, (FrameLayout)personalView.findViewById(R.id.content_private_personal_help_container));

  }
}
