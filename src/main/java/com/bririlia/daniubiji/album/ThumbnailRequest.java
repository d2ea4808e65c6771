/*
 * Carries one thumbnail job from ThumbnailLoader to the worker and back through the handler; the
 * worker fills in bitmap, and the handler reads view and tag.
 */
package com.bririlia.daniubiji.album;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ThumbnailRequest
{
  public long fileId;
  public int angle;
  public ContentResolver resolver;
  public Bitmap bitmap;
  public ImageView view;
  public String tag;

  public ThumbnailRequest(long fileId, int angle, ContentResolver resolver, ImageView view, String tag) {
    this.fileId = fileId;
    this.angle = angle;
    this.resolver = resolver;
    this.view = view;
    this.tag = tag;
  }
}
