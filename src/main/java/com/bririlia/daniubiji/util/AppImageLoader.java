/*
 * Builds one shared set of image display options the first time it is requested and returns that
 * same instance on every later call.
 */
package com.bririlia.daniubiji.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** A factory for retrieving image loader options used in the app. */
public class AppImageLoader {
  private static DisplayImageOptions sThumbImageOptions;

  public static DisplayImageOptions getThumbImageOptions() {
    if (sThumbImageOptions == null) {
      if (sThumbImageOptions == null) {
        // Caches images in memory and on disk, and decodes them as RGB_565 at two bytes per pixel.
        sThumbImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
      }
    }

    return sThumbImageOptions;
  }
}
