/*
 * Caches the cell's root, check indicator and thumbnail views so a recycled grid cell need not
 * look them up again; getView stores it as the cell's tag.
 */
package com.bririlia.daniubiji.album;

import android.view.View;
import android.widget.ImageView;

import com.bririlia.daniubiji.R;

class AlbumItemHolder
{
  public View itemView;
  public View checkView;
  ImageView thumbView;

  AlbumItemHolder(View itemView) {
    this.itemView = itemView;
    this.checkView = this.itemView.findViewById(R.id.photo_album_item_check);
    this.thumbView = (ImageView) this.itemView.findViewById(R.id.photo_album_item_thumb);
  }
}
