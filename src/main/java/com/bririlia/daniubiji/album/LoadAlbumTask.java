/*
 * Builds the album adapter, and with it the media store query, on a background thread. It then
 * hands the adapter to the activity on the UI thread and hides the progress bar.
 */
package com.bririlia.daniubiji.album;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.bririlia.daniubiji.R;

import java.lang.ref.WeakReference;

class LoadAlbumTask extends AsyncTask
{
  final PhotoAlbumActivity activity;
  private final WeakReference activityRef;

  public LoadAlbumTask(PhotoAlbumActivity activity, Activity inActivity) {
    this.activity = activity;
    this.activityRef = new WeakReference(inActivity);
  }

  protected AlbumAdapter buildAdapter(Void... params) {
    return new AlbumAdapter(this.activity, this.activity);
  }

  protected void applyAdapter(AlbumAdapter adapter) {
    // Nothing is shown if the activity behind the weak reference has been collected or the adapter
    // is null.
    if (this.activityRef != null && adapter != null) {
      final Activity activity = (Activity) this.activityRef.get();
      if (activity != null) {
        this.activity.applyAdapter(adapter);
        activity.findViewById(R.id.photo_album_progress_bar).setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  protected Object doInBackground(Object[] params)
  {
    return this.buildAdapter((Void[]) params);
  }

  @Override
  protected void onPostExecute(Object result)
  {
    this.applyAdapter((AlbumAdapter) result);
  }
}
