/*
 * Sets a finished thumbnail only if its view's tag still names the requested id, so a cell rebound
 * from id 42 to 57 ignores the late bitmap for 42.
 */
package com.bririlia.daniubiji.album;

import android.os.Handler;
import android.os.Message;

class ThumbnailHandler extends Handler
{
  @Override
  public void handleMessage(Message msg) {
    ThumbnailRequest request = (ThumbnailRequest) msg.obj;
    final boolean valid = request.tag.equals(request.view.getTag().toString());
    if (valid && request.bitmap != null) {
      request.view.setImageBitmap(request.bitmap);
    }
  }
}
