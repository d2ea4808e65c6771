/*
 * Passes a grid tap, with its cell view and position, to the activity, which crops or toggles the
 * selection depending on its mode.
 */
package com.bririlia.daniubiji.album;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener
{
  final PhotoAlbumActivity activity;

  ItemClickListener(PhotoAlbumActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    this.activity.handleItemClick(view, position);
  }
}
