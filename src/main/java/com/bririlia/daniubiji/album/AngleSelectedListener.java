/*
 * Forwards the angle spinner's chosen position to the activity, which turns it into degrees
 * (position times 90); clearing the selection changes nothing.
 */
package com.bririlia.daniubiji.album;

import android.view.View;
import android.widget.AdapterView;

class AngleSelectedListener implements AdapterView.OnItemSelectedListener
{
  final PhotoAlbumActivity activity;

  AngleSelectedListener(PhotoAlbumActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemSelected(AdapterView parentView, View selectedItemView,
      int position, long id) {
    this.activity.rotateAngle(position);
  }

  @Override
  public void onNothingSelected(AdapterView parentView) {
  }

}
