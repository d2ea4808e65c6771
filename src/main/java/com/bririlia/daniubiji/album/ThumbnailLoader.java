/*
 * Queues thumbnail requests for one shared background worker and keeps the handler that carries
 * finished thumbnails back.
 */
package com.bririlia.daniubiji.album;

import android.content.ContentResolver;
import android.os.Handler;
import android.widget.ImageView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ThumbnailLoader
{
  static BlockingQueue queue = new LinkedBlockingQueue();
  static Handler handler;
  static Thread worker;

  public static void load(long fileId, int angle, ContentResolver resolver, ImageView view, String tag) {
    ThumbnailRequest request = new ThumbnailRequest(fileId, angle, resolver, view, tag);
    ThumbnailLoader.queue.offer(request);
    // The first call starts the one worker thread, which serves the queue for every later call.
    if (ThumbnailLoader.worker == null) {
      ThumbnailLoader.worker = new Thread(new ThumbnailWorker());
      ThumbnailLoader.worker.start();
    }
    // The handler is created on the calling thread, which is the UI thread when called from
    // getView, so results are applied there; each call replaces it.
    ThumbnailLoader.handler = new ThumbnailHandler();
  }
}
