/*
 * Lets the user pick pictures from the device album in one of two modes, chosen by the "type"
 * extra. onCreate reads the settings from the launching intent, wires the header, buttons, angle
 * spinner and grid listeners, then starts LoadAlbumTask. The grid gets its adapter only in
 * applyAdapter, so taps cannot arrive before the adapter exists. In cropper mode a tap opens
 * PhotoCropperActivity, and its result is relayed back to the caller. In batch mode taps toggle a
 * selection, which the submit button either uploads directly or returns as media ids with the
 * chosen angle.
 */
package com.bririlia.daniubiji.album;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.camera.PageUploadLauncher;

import java.util.ArrayList;

public class PhotoAlbumActivity extends BaseActivity implements View.OnClickListener,
                                                                NavigationBarListener
{
  public static final int IN_CROPPER_MODE = 1;
  public static final int BATCH_PICKER_MODE = 2;

  /**
   * Falls back to IN_CROPPER_MODE when the intent has no "type" extra; any other value makes grid
   * taps do nothing.
   */
  private int mode;  // PhotoAlbumActivity.IN_CROPPER_MODE | PhotoAlbumActivity.BATCH_PICKER_MODE
  /**
   * Both stay -1 unless the caller sends crop ratio extras; they are passed unchanged to the
   * cropper.
   */
  private int ratioX = -1;
  private int ratioY = -1;
  private AlbumAdapter adapter;
  private int contentId;  // for batch picking mode
  private String destination;
  private int limitCount;  // number of max. file permitted when batch picking pictures
  private boolean imageSizeLimiterEnabled;
  /**
   * When present, submit uploads the selection itself instead of returning it.
   */
  private String authToken;

  /**
   * Shows or hides the button's parent, the whole submit area, so it appears only while at least
   * one picture is selected; before the adapter loads it stays hidden.
   */
  private void updateSubmitVisibility()
  {
    final View submitLayout = (View) findViewById(R.id.photo_album_submit_button).getParent();
    if (this.adapter != null && this.adapter.getSelectedIds().size() > 0) {
      submitLayout.setVisibility(View.VISIBLE);
    } else {
      submitLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Spinner position 0 gives 0 degrees, 1 gives 90 and 2 gives 180. Invalidating the grid re-runs
   * getView, which reloads every visible thumbnail at the new angle. Before the adapter loads,
   * only the spinner keeps the choice, and applyAdapter reads it then.
   */
  void rotateAngle(int selected)
  {
    final int angle = selected * 90;

    if (this.adapter != null) {
      this.adapter.setAngle(angle);
      // redraw adapter
      final GridView grid = (GridView) findViewById(R.id.album_gridview);
      grid.invalidateViews();
    }
  }

  final void handleItemClick(View view, int position) {
    if (this.mode == PhotoAlbumActivity.IN_CROPPER_MODE) {
      final long fileId = this.adapter.getItemId(position);
      final Intent intent = new Intent(this, PhotoCropperActivity.class);
      intent.putExtra("file_id", fileId);
      intent.putExtra("angle", this.adapter.getAngle());
      intent.putExtra("ratio_x", this.ratioX);
      intent.putExtra("ratio_y", this.ratioY);
      // Request code 1 is matched in onActivityResult.
      startActivityForResult(intent, 1/*REQUEST_CODE_CROPPER*/);
    } else if (this.mode == PhotoAlbumActivity.BATCH_PICKER_MODE) {
      // The submit area is updated after every toggle, since a toggle may add, remove or refuse a
      // picture.
      this.adapter.toggleSelection(view, position, this.limitCount, this.imageSizeLimiterEnabled);
      this.updateSubmitVisibility();
    }
  }

  // A long press previews the picture at the chosen angle.
  final void handleItemLongClick(int position) {
    final Intent intent = new Intent(this, PhotoPreviewActivity.class);
    intent.putExtra("file_id", this.adapter.getItemId(position));
    intent.putExtra("angle", this.adapter.getAngle());
    startActivity(intent);
  }

  void applyAdapter(AlbumAdapter adapter) {
    this.adapter = adapter;
    // An album without pictures warns the user and closes the screen.
    if (this.adapter.getCount() == 0) {
      Toast.makeText(getApplicationContext(),
                     getString(R.string.message_warning_no_album_pictures),
                     10).show();
      this.finish();
    }
    // update angle
    Spinner angleSpinner = (Spinner) findViewById(R.id.photo_album_angle_list_spinner);
    // The spinner may have changed while the album was loading, so its position is read again
    // here.
    this.adapter.setAngle(angleSpinner.getSelectedItemPosition() * 90);
    // refresh grid view
    final GridView grid = (GridView) findViewById(R.id.album_gridview);
    grid.setAdapter(adapter);
  }

  @Override
  public void clickedNavigationBarLeftButton() {
    this.finish();
  }

  @Override
  public void clickedNavigationBarRightButton() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful crop is passed on: the path and size go back to the caller, with 1 used
    // for a missing width or height. A cancelled crop leaves the album open.
    if (requestCode == 1/*REQUEST_CODE_CROPPER*/) {
      if (resultCode == RESULT_OK) {
        final Intent intent = new Intent();
        intent.putExtra("thumbFilePath", data.getStringExtra("thumbFilePath"));
        intent.putExtra("width", data.getIntExtra("width", 1));
        intent.putExtra("height", data.getIntExtra("height", 1));
        setResult(RESULT_OK, intent);
        this.finish();
      }
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.photo_album_submit_button:
      // The list is in selection order, so ids tapped as 57 then 42 upload with indexes 0 and 1,
      // or return as file_ids [57, 42].
      final ArrayList selectedIds = this.adapter.getSelectedIds();

      // User has chosen pictures, directly upload
      if (this.authToken != null) {
        // Each picture is handed to the uploader with its index in the selection; the screen then
        // closes without setting a result.
        final int len = selectedIds.size();
        for (int i = 0; i < len; i++) {
          PageUploadLauncher.startPageUploadingFromAlbum(this,
                                                         i,
                                                         this.contentId,
                                                         this.destination,
                                                         ((Long) selectedIds.get(i)).longValue(),
                                                         this.adapter.getAngle());
        }
        this.finish();
        break;
      }

      if (selectedIds.size() > 0) {
        // Get a list of file_ids of chosen pictures
        Intent intent = new Intent();
        long fileIds[] = new long[selectedIds.size()];
        final int len = selectedIds.size();
        for (int i = 0; i < len; i++) {
          fileIds[i] = ((Long) selectedIds.get(i)).longValue();
        }

        intent.putExtra("file_ids", fileIds);
        intent.putExtra("angle", this.adapter.getAngle());

        setResult(RESULT_OK, intent); 
        this.finish();
      } else {
        // Submitting with nothing selected returns a cancel to the caller.
        setResult(RESULT_CANCELED);
        this.finish();
      }
      break;
    case R.id.photo_album_clear_button:
      this.adapter.clearSelection();
      // The rebind matters because toggleSelection reads each cell's check tag, and
      // notifyDataSetChanged makes getView rewrite those tags from the now empty list.
      this.adapter.notifyDataSetChanged();
      this.updateSubmitVisibility();
      break;
    default:
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.photo_album);
    Log.d("AlbumActivity", "onCreate:");

    final Intent intent = this.getIntent();
    if (intent == null) {
      this.errorOnCreate();
      this.finish();
    } else {
      // Missing extras fall back to cropper mode, no content id (-1), a limit of one picture and
      // no size warning.
      this.mode = intent.getIntExtra("type", PhotoAlbumActivity.IN_CROPPER_MODE);
      this.contentId = intent.getIntExtra("content_id", -1);
      this.limitCount = intent.getIntExtra("limit_count", 1);
      this.imageSizeLimiterEnabled = intent.getBooleanExtra("image_size_limiter_enabled", false);
      this.ratioX = intent.getIntExtra("crop_ratio_x", -1);
      this.ratioY = intent.getIntExtra("crop_ratio_y", -1);
      this.authToken = intent.getStringExtra("authToken");

      FlatNavigationBar header = (FlatNavigationBar) findViewById(R.id.photo_album_header);
      header.setTitle(AppUtils.getStringResource("photo_album_title", this));
      header.setLeftButtonTitle("title:close");
      header.updateLeftButton();
      header.setOnChangedNavigationBarListener(this);

      final View clearButton = findViewById(R.id.photo_album_clear_button);
      clearButton.setOnClickListener(this);
      final Button submitButton = (Button) findViewById(R.id.photo_album_submit_button);
      submitButton.setOnClickListener(this);
      if (intent.hasExtra("submit_button_label")) {
        submitButton.setText(intent.getStringExtra("submit_button_label"));
      }

      Spinner angleSpinner = (Spinner) findViewById(R.id.photo_album_angle_list_spinner);
      angleSpinner.setSelection(0);
      angleSpinner.setOnItemSelectedListener(new AngleSelectedListener(this));

      GridView grid = (GridView) findViewById(R.id.album_gridview);
      grid.setNumColumns(3);
      grid.setOnItemClickListener(new ItemClickListener(this));

      // The long-press preview is offered only in batch mode.
      if (this.mode == PhotoAlbumActivity.BATCH_PICKER_MODE) {
        grid.setOnItemLongClickListener(new ItemLongClickListener(this));
      }

      // hide the submit area until something is selected
      this.updateSubmitVisibility();

      // Loading runs off the UI thread; the progress bar stays until LoadAlbumTask applies the
      // adapter.
      LoadAlbumTask task = new LoadAlbumTask(this, this);
      task.execute(new Void[0]);
    }
  }
}
