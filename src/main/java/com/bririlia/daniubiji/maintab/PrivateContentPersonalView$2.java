package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.AdapterView;

class PrivateContentPersonalView$2 implements AdapterView.OnItemClickListener {
  final PrivateContentPersonalView personalView;

  PrivateContentPersonalView$2(PrivateContentPersonalView privatecontentpersonalview) {
    personalView = privatecontentpersonalview;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // Row 0 of the list is not an adapter item, so the adapter index is the position minus one.
    if(position != 0)
      personalView.showNotebook(position - 1);
  }
}
