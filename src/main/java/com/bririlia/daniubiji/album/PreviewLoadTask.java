/*
 * Decodes one album picture for the preview screen off the UI thread and shows it. doInBackground
 * unboxes the id and angle, loads the picture within a 1000 by 1000 bound and rotates it.
 * onPostExecute puts it into the zoomable view and hides the progress bar. Both steps first read
 * the activity through a weak reference and do nothing when it is gone; a picture that cannot be
 * read shows an error and closes the screen.
 */
package com.bririlia.daniubiji.album;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.notebook.view.ScaleImageView;

import java.lang.ref.WeakReference;

class PreviewLoadTask extends AsyncTask
{
  final PhotoPreviewActivity activity;
  private final WeakReference activityRef;

  public PreviewLoadTask(PhotoPreviewActivity activity, Activity inActivity) {
    this.activityRef = new WeakReference(inActivity);
    this.activity = activity;
  }

  private Bitmap decodeRotated(long fileId, int angle) {
    // This check also runs on the background thread, so no decode is done once the activity is
    // gone.
    final Activity activity = (Activity) this.activityRef.get();
    if (activity == null) {
      return null;
    }
    Bitmap bitmap = AppUtils.loadScaledBitmap(activity,
                                              Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                              String.valueOf(fileId)),
                                              1000,
                                              1000);
    if (bitmap == null) {
      return null;
    }

    Matrix matrix = new Matrix();
    // The rotation runs even for 0 degrees, where the matrix is the identity and the picture keeps
    // its size.
    matrix.setRotate(angle);
    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    return bitmap;
  }

  protected Bitmap decodeInBackground(Object[] params) {
    // These casts need the arguments passed to execute as a long and an int; an int id would box
    // to Integer and fail here.
    Long fileId = (Long) params[0];
    Integer angle = (Integer) params[1];
    return this.decodeRotated(fileId.longValue(), angle.intValue());
  }

  protected void showBitmap(Bitmap bitmap) {
    if (this.activityRef != null) {
      final Activity activity = (Activity) this.activityRef.get();
      if (activity != null) {
        if (bitmap == null) {
          Toast.makeText(activity.getApplicationContext(),
                         activity.getString(R.string.photo_cropper_error_access_album_picture),
                         Toast.LENGTH_LONG).show();
          activity.finish();
        }

        ScaleImageView imageView = (ScaleImageView) activity.findViewById(R.id.photo_preview_image);
        imageView.setImageBitmap(bitmap);
        imageView.zoomToCenter();
        activity.findViewById(R.id.photo_preview_progress_bar).setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  protected Object doInBackground(Object[] params)
  {
    return this.decodeInBackground(params);
  }

  @Override
  protected void onPostExecute(Object result)
  {
    this.showBitmap((Bitmap) result);
  }
}
