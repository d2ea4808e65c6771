/*
 * Serves the thumbnail queue forever on the worker thread. It blocks until a request arrives,
 * fetches the media store's mini thumbnail for that id, rotates it when the angle is not zero, and
 * posts the request, with its bitmap filled in, to ThumbnailLoader's handler. An exception ends
 * only the inner loop; it is logged, and the outer loop goes back to taking requests.
 */
package com.bririlia.daniubiji.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

class ThumbnailWorker implements Runnable
{
  @Override
  public void run() {
    BitmapFactory.Options opt;
    Bitmap bitmap;
    Bitmap thumbs;
    ThumbnailRequest request;

    // keep serving requests even after an error
    while (true) {
      try {
        while (true) {
          request = (ThumbnailRequest) ThumbnailLoader.queue.take();
          opt = new BitmapFactory.Options();
          // Decodes at a quarter of each side, so a 512x384 source comes back as 128x96.
          opt.inSampleSize = 4;
          opt.inJustDecodeBounds = false;
          thumbs = MediaStore.Images.Thumbnails.getThumbnail(request.resolver, request.fileId, MediaStore.Images.Thumbnails.MINI_KIND, opt);
          if (thumbs != null) {
            if (request.angle != 0) {
              Matrix matrix = new Matrix();
              matrix.setRotate(request.angle);
              bitmap = Bitmap.createBitmap(thumbs, 0, 0, thumbs.getWidth(), thumbs.getHeight(), matrix, true);
            } else {
              bitmap = thumbs;
            }
            // createBitmap may hand back the source itself
            if (bitmap != thumbs) {
              // reclaim the space of the unrotated thumbnail
              thumbs.recycle();
            }
          } else {
            bitmap = null;
          }
          // when no thumbnail exists, the bitmap stays null
          request.bitmap = bitmap;
          Message m = new Message();
          m.obj = request;
          ThumbnailLoader.handler.sendMessage(m);
        }
      } catch (Exception err) {
        Log.e("ERROR", "", err);
      }
    }
  }
}
