package com.bririlia.daniubiji.album;

import android.content.ContentResolver;
import android.os.Handler;
import android.widget.ImageView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * All thumbnail requests share one static queue. Results go back through the static handler.
 */
public class ThumbnailLoader
{
  static BlockingQueue queue = new LinkedBlockingQueue();
  static Handler handler;

  public static void load(long fileId, int angle, ContentResolver resolver, ImageView view, String tag) {
    ThumbnailRequest request = new ThumbnailRequest(fileId, angle, resolver, view, tag);
    ThumbnailLoader.queue.offer(request);
    // Every call starts one more worker thread. All the workers take from the same queue.
    new Thread(new ThumbnailWorker()).start();
    // Replaced on every call. It binds to the calling thread's looper, which is the UI thread when
    // called from getView.
    ThumbnailLoader.handler = new ThumbnailHandler();
  }
}
