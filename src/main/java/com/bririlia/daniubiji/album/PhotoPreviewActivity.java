/*
 * Shows one album picture full screen at the angle chosen in the album. onCreate reads the media
 * id and angle, sets up the header, and starts PreviewLoadTask. That task decodes and rotates the
 * picture off the UI thread, then fills the image view.
 */
package com.bririlia.daniubiji.album;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;

public class PhotoPreviewActivity extends BaseActivity implements NavigationBarListener
{
  private boolean ready = true;

  @Override
  public void clickedNavigationBarLeftButton() {
    this.finish();
  }

  @Override
  public void clickedNavigationBarRightButton() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.photo_preview);
    Log.d("PhotoPreviewActivity", "onCreate:");

    Intent intent = this.getIntent();
    if (intent == null) {
      this.errorOnCreate();
      this.finish();
    } else {
      long fileId = intent.getLongExtra("file_id", -1);
      // A missing file_id reads as -1 and ends the screen with an error.
      if (fileId < 0) {
        this.errorOnCreate();
        this.finish();
      }

      int angle = intent.getIntExtra("angle", 0);
      FlatNavigationBar header = (FlatNavigationBar) findViewById(R.id.photo_preview_header);
      header.setTitle(AppUtils.getStringResource("photo_preview_title", this));
      header.setLeftButtonTitle("title:close");
      header.updateLeftButton();
      header.setOnChangedNavigationBarListener(this);

      PreviewLoadTask task = new PreviewLoadTask(this, this);
      // The id and angle are boxed to Long and Integer here, which are the types PreviewLoadTask
      // casts them back to.
      task.execute(fileId, angle);
    }
  }
}
