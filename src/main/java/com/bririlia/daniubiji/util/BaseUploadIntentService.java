/*
 * Base upload service with helpers that post and clear status notifications for subclasses. The
 * uploading notice uses id 3 and the error notice uses id 2. Showing an error first removes any
 * uploading notice, and cancelling clears only id 3.
 */
package com.bririlia.daniubiji.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.bririlia.daniubiji.R;

public class BaseUploadIntentService extends IntentService {

  public BaseUploadIntentService() {
    super("BaseUploadIntentService");
  }

  @Override protected void onHandleIntent(Intent intent) {

  }

  /**
   * The error notice uses its own id, so it stays visible after the uploading notice is cleared.
   * It also adds a large app icon.
   */
  protected void showErrorNotification() {
    NotificationManager mNotificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancel the uploading notification if exists.
    mNotificationManager.cancel(3);

    // New error notification.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
    builder.setContentTitle(getString(R.string.nt_upload_image_error));
    builder.setContentText(getString(R.string.app_name));
    builder.setSmallIcon(R.drawable.ic_notification_upload_error);
    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
        R.drawable.ic_notification_large_app_icon));
    mNotificationManager.notify(2, builder.build());
  }

  protected void showUploadingNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
    builder.setContentTitle(getString(R.string.nt_upload_image));
    builder.setContentText(getString(R.string.app_name));
    builder.setSmallIcon(R.drawable.ic_notification_upload);
    NotificationManager mNotificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Reusing id 3 replaces any uploading notice already showing instead of adding a second one.
    mNotificationManager.notify(3, builder.build());
  }

  protected void cancelUploadingNotification() {
    NotificationManager mNotificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(3);
  }
}
