/*
 * Loads an image for a list row and shows it only if the row still holds the item it held when the
 * request was made. The view's tag is read once here and checked again when loading ends.
 */
package com.bririlia.daniubiji.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 *
 * Allows to save constant imageViews relations for list items
 *
 *
 */
public class ImageDownloadForList  {
    String tagStr;
    ImageView imageView;
    /**
     * The view must already carry a non-null tag, because its text is read here.
     */
    public ImageDownloadForList(ImageView imageView) {
        super();
        this.imageView = imageView;
        tagStr=this.imageView.getTag().toString();
    }

    public void execute(String url) {
        execute(url, AppImageLoader.getThumbImageOptions());
    }

    public void execute(String url, DisplayImageOptions options) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.loadImage(url, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                // A recycled row has a new tag, so a late bitmap for its old item is dropped.
                if(tagStr.equals(imageView.getTag().toString()))
                   imageView.setImageBitmap(loadedImage);
            }
        });
    }

}
