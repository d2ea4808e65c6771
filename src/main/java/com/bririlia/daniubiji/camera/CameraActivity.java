/*
 * Runs a camera screen in one of two modes taken from the "type" extra. In "content" mode a shot
 * becomes a page of the notebook given by content_id and is handed to a background upload; in
 * "oneShot" mode the image is saved and its path and size are returned to the caller. Pressing
 * shot leads to autofocus when the device has it, then takePicture and PictureTakenCallback, and
 * PreviewBitmapTask shows the result with use and cancel buttons. The control bar is swapped
 * between the shot, waiting and select layouts. In content mode the page count is fetched again on
 * every resume and gates saving.
 */
package com.bririlia.daniubiji.camera;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.album.PhotoAlbumActivity;
import com.bririlia.daniubiji.api.ApiUrls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONObject;

public class CameraActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Self reference set in onCreate and used as the Context for string lookups and cache
	 * directories; it is null until onCreate has run.
	 */
	private CameraActivity activity;
	private CameraPreview preview;

	/**
	 * Notebook id from the "content_id" extra, or -1 when that extra is missing; it is only read
	 * in content mode.
	 */
	private int contentId;
	/**
	 * Page count last reported by the server; it starts at 0 and keeps its old value when a reply
	 * has no page_size.
	 */
	private int pageCount;
	/**
	 * After onCreate this is always "content" or "oneShot", because any other value, or none, is
	 * replaced with "content".
	 */
	private String type;

	/**
	 * Holds the captured bitmap between the shot and the use/cancel choice; PreviewBitmapTask sets
	 * it.
	 */
	public ImageView imageView;

	private Camera.AutoFocusCallback autoFocusCallback = new CameraAutoFocusCallback(this);
	Camera.PictureCallback pictureCallback = new PictureTakenCallback(this);
	/**
	 * Thumbnail edge and kind for SaveImageTask; onCreate sets both only in oneShot mode, with
	 * defaults of 120 and "none".
	 */
	int thumbSize;
	String thumbType;
	/**
	 * A value of -1 means no crop ratio; SaveImageTask calls onImageSaved only when both ratios
	 * are positive.
	 */
	int cropRatioX = -1;
	int cropRatioY = -1;
	Camera.ShutterCallback shutterCallback = new CameraShutterCallback(this);

	/**
	 * Decodes the camera's JPEG bytes at full resolution, because inSampleSize is 1. BitmapFactory
	 * returns null when the bytes can't be decoded, and PreviewBitmapTask then reports a save
	 * error.
	 */
	public static Bitmap decodeBytes(final byte[] bytes) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		final SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(
				BitmapFactory.decodeStream(bais, null, options));
		final Bitmap bitmap = bmpRef.get();
		try {
			if (bais != null) {
				bais.close();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The close button finishes the activity, so the user leaves the camera and does not shoot
	 * without storage.
	 */
	private void showSdCardError() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(AppUtils.getStringResource("error", activity));
		dialog.setMessage(AppUtils.getStringResource("camera_error_sd_card",
				activity));
		dialog.setPositiveButton(
				AppUtils.getStringResource("close", activity),
				new ErrorDialogCloseListener(this));
		dialog.show();
	}

	/**
	 * Writes the full JPEG as "<millis>.jpg" and a 120 by 120 thumbnail as
	 * "<millis>.jpg.thumb.jpg" into the cache directory. It then recycles both bitmaps, so the one
	 * shown in imageView can no longer be drawn, which is why the activity finishes right after.
	 * Any exception is only printed, and the screen stays open.
	 */
	private void saveBitmap(Bitmap bitmap) {
		// A notebook holds at most 200 pages: past that the shot is refused before any upload.
		if (pageCount >= 200) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.camera_error_limit_page_size),
					100).show();
			return;
		}
		File cacheDir = CacheDirectoryHelper.getCacheDir(activity);
		if (cacheDir == null) {
			showSdCardError();
		} else {
			try {
				String file_name = String.format("%d.jpg",
						System.currentTimeMillis());
				File content_file = new File(cacheDir, file_name);
				FileOutputStream contentFos = new FileOutputStream(content_file);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, contentFos);
				contentFos.close();

				Bitmap thumbBitmap = CacheDirectoryHelper.scaleBitmap(bitmap,
						120, 120);
				File thumb_file = new File(cacheDir, file_name + ".thumb.jpg");
				FileOutputStream thumbFos = new FileOutputStream(thumb_file);
				thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbFos);
				thumbFos.close();

				thumbBitmap.recycle();
				bitmap.recycle();

				// The returned instance is discarded; the call is made only for its effect.
				ApiClient.getInstance(getApplicationContext());

				StringBuilder postUrl = new StringBuilder();
				postUrl.append(ApiUrls.uploadPicUrl);
				postUrl.append(ApiClient.getInstance(
						getBaseContext()).getCommonQueryUrl(
						getBaseContext()));
				
				// The launcher broadcasts the pending page and starts the upload service, so the
				// upload goes on after this activity finishes.
				PageUploadLauncher.startPageUpload(this, contentId,
						postUrl.toString(), file_name, content_file.getAbsolutePath(), thumb_file.getAbsolutePath());

				finish();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// Called after a one-shot image with a crop ratio was saved; does nothing.
	protected void onImageSaved(String fileName) {

	}

	/**
	 * Package-private so that PreviewBitmapTask can call it; closing the dialog finishes the
	 * activity.
	 */
	final void showSaveError() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(AppUtils.getStringResource("error", activity));
		dialog.setMessage(AppUtils.getStringResource("camera_error_save_image",
				activity));
		dialog.setPositiveButton(
				AppUtils.getStringResource("close", activity),
				new SaveErrorDialogCloseListener(this));
		dialog.show();
	}

	/**
	 * Asks the server for the notebook's page_size. AQuery delivers the reply on the main thread
	 * to the method named "requestPageSizeCallback", so renaming that method stops updates without
	 * a compile error.
	 */
	private void requestPageSize() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("columns", "page_size");
		params.put("contentId", String.valueOf(contentId));

		StringBuilder queryUrl = new StringBuilder();
		queryUrl.append(ApiUrls.pageSizeUrl);
		queryUrl.append(ApiClient.getInstance(getBaseContext())
				.buildQueryUrl(getBaseContext(), params));

		new AQuery(this).ajax(queryUrl.toString(), JSONObject.class, this,
				"requestPageSizeCallback");

	}

	// Reply {"error_code":0, "page_size":<pages of the notebook>}; error_code 1 shows the message.
	public void requestPageSizeCallback(String url, JSONObject json, AjaxStatus status) {
		// A non-200 status or a missing body leaves pageCount unchanged, so the 200 page limit is
		// checked against the last known count, which is 0 before the first reply.
		if (status.getCode() == 200 && json != null) {
			if (json.optInt("error_code") == 1 && json.optString("message") != null) {
				Toast.makeText(getApplicationContext(), json.optString("message"), Toast.LENGTH_LONG).show();
			} else {
				pageCount = json.optInt("page_size", pageCount);
			}
		}
	}

	/**
	 * Called by PreviewBitmapTask once the captured bitmap is in imageView.
	 */
	final void showSelectControls() {
		imageView.setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout) findViewById(R.id.camera_controls);
		layout.removeAllViews();
		getLayoutInflater().inflate(R.layout.camera_select, layout);

		findViewById(R.id.camera_use_button).setOnClickListener(this);
		findViewById(R.id.camera_cancel_button).setOnClickListener(this);
	}

	/**
	 * The album button is shown only in content mode. Clearing the image view drops this screen's
	 * reference to the previous shot's bitmap.
	 */
	private void showShotControls() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.camera_controls);
		layout.removeAllViews();
		getLayoutInflater().inflate(R.layout.camera_shot, layout);

		findViewById(R.id.camera_shot_button).setOnClickListener(this);
		findViewById(R.id.camera_close_button).setOnClickListener(this);
		if (type.equals("content")) {
			View btnToAlbum = findViewById(R.id.camera_to_album_button);
			btnToAlbum.setVisibility(View.VISIBLE);
			btnToAlbum.setOnClickListener(this);
		}

		imageView.setVisibility(View.INVISIBLE);
		imageView.setImageDrawable(null);

		System.gc();
	}

	/**
	 * The waiting layout gets no click listeners, so no second shot or close can start while a
	 * picture is being taken.
	 */
	private void showWaitingControls() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.camera_controls);
		layout.removeAllViews();
		getLayoutInflater().inflate(R.layout.camera_waiting, layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 forwards filePath, width and height (each size defaults to 1) to this
		// activity's caller and finishes. A non-OK result only sets RESULT_CANCELED and leaves the
		// camera open.
		switch (requestCode) {
		case 1:
			if (resultCode != RESULT_OK) {
				setResult(RESULT_CANCELED);
			} else {
				Intent intent = new Intent();
				intent.putExtra("filePath", data.getStringExtra("filePath"));
				intent.putExtra("width", data.getIntExtra("width", 1));
				intent.putExtra("height", data.getIntExtra("height", 1));
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_use_button: {
			// The cast assumes PreviewBitmapTask has already set a bitmap; the use button exists
			// only in the select layout that it shows.
			BitmapDrawable drawable = (BitmapDrawable) imageView
					.getDrawable();
			Bitmap bitmap = drawable.getBitmap();
			if (bitmap != null) {
				if (type.equals("content")) {
					saveBitmap(bitmap);
				} else if (type.equals("oneShot")) {
					new SaveImageTask(this, activity).execute(bitmap);
				} else {
					showShotControls();
					preview.camera.startPreview();
				}
			} else {
				showSaveError();
			}
			break;
		}
		// Discards the shot and restarts the preview that PictureTakenCallback stopped.
		case R.id.camera_cancel_button:
			showShotControls();
			preview.camera.startPreview();
			break;
		case R.id.camera_shot_button:
			// Nothing to shoot with until the preview has opened the camera.
			if (preview.camera == null) {
				break;
			}
			showWaitingControls();

			// With autofocus the picture is taken from CameraAutoFocusCallback once focusing ends;
			// without it the picture is taken at once.
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
				preview.camera.autoFocus(autoFocusCallback);
			} else {
				preview.camera.takePicture(shutterCallback, null,
						pictureCallback);
			}
			break;
		case R.id.camera_close_button:
			finish();
			break;
		case R.id.camera_to_album_button: {
			// Opens the album picker in batch mode for up to 10 images, passing the API auth
			// token; it is started without waiting for a result.
			Intent i = new Intent(this, PhotoAlbumActivity.class);
			ApiClient client = ApiClient.getInstance(getApplicationContext());
			
			i.putExtra("type", PhotoAlbumActivity.BATCH_PICKER_MODE);
			i.putExtra("content_id", contentId);
			i.putExtra("authToken", client.authToken);
			i.putExtra("limit_count", 10);
			i.putExtra("image_size_limiter_enabled", true);
			i.putExtra("submit_button_label", getString(R.string.photo_album_upload));

			startActivity(i);
			break;
		}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		Log.d("CameraActivity", "onCreate:");

		Intent intent = getIntent();
		// A missing intent ends the screen before any view or camera setup.
		if (intent == null) {
			errorOnCreate();
			finish();
		} else {
			this.type = intent.getStringExtra("type");
			if (!"oneShot".equals(this.type)) {
				this.type = "content";
			}
			if (type.equals("content")) {
				this.contentId = intent.getIntExtra("content_id", -1);
			}
			this.activity = this;
			if (type.equals("oneShot")) {
				this.thumbType = intent.getStringExtra("thumbType");
				if (this.thumbType == null) {
					this.thumbType = "none";
				}
				this.thumbSize = intent.getIntExtra("thumbSize", 120);
			}
			// Crop ratios are read in both modes but only used by SaveImageTask.
			this.cropRatioX = intent.getIntExtra("crop_ratio_x", -1);
			this.cropRatioY = intent.getIntExtra("crop_ratio_y", -1);

			// A missing external files directory only shows the dialog; setup goes on, and closing
			// the dialog finishes the activity.
			if (getExternalFilesDir(null) == null) {
				showSdCardError();
			}

			// CameraPreview owns the camera; its camera field stays null until it is opened, which
			// is why the lifecycle and click handlers check it.
			this.preview = new CameraPreview(this);

			// Set the Camera Preview as the contents
			FrameLayout frame = (FrameLayout) findViewById(R.id.preview);
			frame.addView(this.preview);

			imageView = (ImageView) findViewById(R.id.camera_image_view);

			showShotControls();
		}
	}

	@Override
	public void onPause() {
		// The preview is stopped while paused and restarted in onResume, which also refreshes the
		// page count in content mode.
		if (preview != null && preview.camera != null) {
			preview.camera.stopPreview();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (preview != null && preview.camera != null) {
			preview.camera.startPreview();
		}

		if (type.equals("content")) {
			requestPageSize();
		}
	}

	@Override
	public void onStop() {
		// Clears the camera cache directory whenever the screen stops. Files being uploaded are
		// listed in CacheDirectoryHelper.uploading by PageUploadLauncher.
		CacheDirectoryHelper.clearCache(this);
		super.onStop();
	}
}
