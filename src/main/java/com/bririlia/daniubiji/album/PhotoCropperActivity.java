/*
 * Lets the user crop one album picture to a fixed aspect ratio and returns the result. onCreate
 * loads the picture by its media id within a 700 by 700 bound, turns it by the given angle and
 * puts it in the crop view. The use button saves the cropped bitmap as a new media store image,
 * looks up its file path, and returns the path with the crop's pixel width and height.
 */
package com.bririlia.daniubiji.album;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;

public class PhotoCropperActivity extends BaseActivity implements View.OnClickListener,
                                                                  NavigationBarListener
{
  CropImageView cropView;

  /**
   * Reads the file path column of the first row for a content URI, here the one insertImage
   * returned. The cursor comes from managedQuery, so the activity looks after it and it is not
   * closed here.
   */
  public String getRealPathFromUri(Uri contentUri) {
    String[] proj = { MediaStore.Images.Media.DATA };
    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
    int column_index = cursor
        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    return cursor.getString(column_index);
  }

  @Override
  public void clickedNavigationBarLeftButton() {
    this.finish();
  }

  @Override
  public void clickedNavigationBarRightButton() {
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.photo_cropper_use_button:
      Bitmap bitmap = this.cropView.getCroppedImage();
      // insertImage returns the new image's content URI as a string.
      String path = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, null, null);
      // null when the media store took no new image (no storage access, for example)
      if (path == null) {
        Toast.makeText(getApplicationContext(), getString(R.string.camera_error_save_image),
                       Toast.LENGTH_LONG).show();
        break;
      }
      Uri uri = Uri.parse(path);
      // The caller receives a file system path rather than the content URI.
      String realPath = this.getRealPathFromUri(uri);
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      intent.putExtra("thumbFilePath", realPath);
      // Width and height are those of the cropped bitmap in pixels, so the caller gets the crop's
      // real size.
      intent.putExtra("width", bitmap.getWidth());
      intent.putExtra("height", bitmap.getHeight());
      this.setResult(RESULT_OK, intent);
      this.finish();
      break;
    case R.id.photo_cropper_cancel_button:
      this.finish();
      break;
    default:
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Bitmap bitmap = null;

    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.photo_cropper);
    Log.d("PhotoCropperActivity", "onCreate:");

    Intent intent = this.getIntent();
    if (intent == null) {
      this.errorOnCreate();
      this.finish();
    } else {
      final long fileId = intent.getLongExtra("file_id", -1);
      final int angle = intent.getIntExtra("angle", 0);

      // A missing id reads as -1; it, like a photo that cannot be read, ends the screen. After
      // finish() the code goes on with a null bitmap.
      if (fileId > 0) {
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(fileId));
        // AppUtils.loadScaledBitmap is given a 700 by 700 bound for the decoded picture.
        bitmap = AppUtils.loadScaledBitmap(this.getApplicationContext(), uri, 700, 700);
      }
      if (bitmap == null) {
        Toast.makeText(getApplicationContext(),
                       getString(R.string.photo_cropper_error_access_album_picture),
                       Toast.LENGTH_LONG).show();
        finish();
      }

      // rotate
      if (angle != 0 && bitmap != null) {
        Matrix matrix = new Matrix();
        // The rotation turns the whole bitmap, so a 90 degree turn of a 700x500 picture yields a
        // 500x700 one.
        matrix.setRotate(angle);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      }

      // setup cropper view
      this.cropView = (CropImageView) findViewById(R.id.photo_cropper_image_view);
      // Without both ratio extras the crop box is square.
      if (intent.hasExtra("ratio_x") && intent.hasExtra("ratio_y")) {
        final int ratioX = intent.getIntExtra("ratio_x", 1);
        final int ratioY = intent.getIntExtra("ratio_y", 1);
        this.cropView.setAspectRatio(ratioX, ratioY);
      } else {
        this.cropView.setAspectRatio(1, 1);
      }
      // The ratio is locked, so the user can resize the crop box but not change its shape.
      this.cropView.setFixedAspectRatio(true);
      this.cropView.setImageBitmap(bitmap);

      FlatNavigationBar header = (FlatNavigationBar) findViewById(R.id.photo_cropper_header);
      header.setTitle(AppUtils.getStringResource("photo_cropper_title", this));
      header.setLeftButtonTitle("title:close");
      header.updateLeftButton();
      header.setOnChangedNavigationBarListener(this);
      this.findViewById(R.id.photo_cropper_use_button).setOnClickListener(this);
      this.findViewById(R.id.photo_cropper_cancel_button).setOnClickListener(this);
    }
  }
}
