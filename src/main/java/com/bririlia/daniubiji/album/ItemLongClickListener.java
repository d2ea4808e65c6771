/*
 * Passes a grid long press to the activity for a preview. Returning true marks the press as
 * consumed, so no ordinary click follows.
 */
package com.bririlia.daniubiji.album;

import android.view.View;
import android.widget.AdapterView;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener
{
  final PhotoAlbumActivity activity;

  ItemLongClickListener(PhotoAlbumActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
    this.activity.handleItemLongClick(position);
    return true;
  }

}
