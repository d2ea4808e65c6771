/*
 * Drives the camera screen end to end under Robolectric: a notebook is prepared through the
 * server's API, the camera is opened, and `shoot` plays the surface callbacks and the taps that
 * take and keep a picture. The tests then check what follows. In page mode the shot becomes an
 * upload service intent, which each test builds and runs itself, and then a broadcast or an error
 * notification. In oneShot mode it becomes a result intent with picture and thumbnail files. A
 * full notebook yields a toast and no upload, and the preview settings are checked against a
 * modified camera. `sent` and `notifications` read what the app broadcast or posted during the
 * test.
 */
package com.bririlia.daniubiji.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CameraTest extends AppTest {

	@Test
	public void shotPageShowsAtOnceInTheViewerAndIsUploaded() throws Exception {
		guest();
		// Two pages before the shot, so the server's page count reaches 3 once the uploaded page
		// is made.
		int id = notebook(2);
		ActivityController<NotebookViewerActivity> viewer = Robolectric.buildActivity(NotebookViewerActivity.class,
				new Intent(app, NotebookViewerActivity.class).putExtra("content_id", id)).setup();
		View cameraButton = viewer.get().findViewById(R.id.notebook_header_camera_button);
		// The camera button is not shown at once; clicking it earlier would not start the camera.
		waitFor(() -> cameraButton.getVisibility() == View.VISIBLE);
		cameraButton.performClick();
		// The viewer's click only records a started intent; the camera activity is built from that
		// intent so it gets the same extras.
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
				waitForStart(CameraActivity.class)).setup();
		shoot(camera.get());
		assertTrue(camera.get().isFinishing());
		camera.pause().stop().destroy();

		// The shot only queues the upload intent; nothing runs it until the test builds the
		// service from it, after the viewer is gone.
		Intent upload = shadowOf(app).getNextStartedService();
		String name = upload.getStringExtra("file_name");
		// The thumbnail strip finds each page by a tag built from the upload's file name, so the
		// shot page appears before any upload has run.
		ViewGroup strip = (ViewGroup) viewer.get().findViewById(R.id.notebook_thumb_list);
		waitFor(() -> strip.findViewWithTag("content_file:" + name) != null);
		// the camera's cache is cleared on stop, but not the files still to upload
		assertTrue(new File(upload.getStringExtra("file_path")).exists());
		assertTrue(new File(upload.getStringExtra("file_path_thumb")).exists());

		// the user leaves the viewer (its new pages: AlbumTest); the upload goes on
		viewer.pause().stop().destroy();
		// Start id 1 and flags 0 are the first and only start this service gets in the test.
		Robolectric.buildService(PageUploadService.class, upload).create().startCommand(0, 1);
		waitFor(() -> sent("com.bririlia.daniubiji.UPLOADED_PAGE") != null);
		assertEquals(name, sent("com.bririlia.daniubiji.UPLOADED_PAGE").getStringExtra("content_file_name"));
		assertEquals(id, sent("com.bririlia.daniubiji.UPLOADED_PAGE").getIntExtra("content_id", 0));
		// Page count 2 plus the shot page gives 3.
		waitFor(() -> pageSize(id) == 3); // the server makes the page after its reply
		// A successful upload leaves no notification posted, unlike the failed case below, which
		// leaves the error at id 2.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void failedUploadShowsErrorNotification() throws Exception {
		MainActivity main = guest();
		int id = notebook(0);
		AppUtils.openCamera(main, id);
		CameraActivity camera = start(waitForStart(CameraActivity.class));
		shoot(camera);
		// The notebook is deleted before the service runs, so the upload that follows is refused
		// by the server.
		call("/notebook/notebook/deleteNotebook?contentId=" + id + "&auth_token=" + token());
		Robolectric.buildService(PageUploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The error notification is expected under id 2, and nothing under id 3, with no success
		// broadcast sent.
		waitFor(() -> shadowOf(notifications()).getNotification(2) != null);
		Notification error = shadowOf(notifications()).getNotification(2);
		assertEquals(app.getString(R.string.nt_upload_image_error), shadowOf(error).getContentTitle());
		assertNull(shadowOf(notifications()).getNotification(3));
		assertNull(sent("com.bririlia.daniubiji.UPLOADED_PAGE"));
	}

	@Test
	public void fullNotebookRefusesShotBeforeUpload() throws Exception {
		MainActivity main = guest();
		int id = notebook(200);
		AppUtils.openCamera(main, id);
		CameraActivity camera = start(waitForStart(CameraActivity.class));
		// Reads the activity's private page count by reflection, because it is filled only after
		// the camera asks the server.
		Field pageCount = CameraActivity.class.getDeclaredField("pageCount");
		pageCount.setAccessible(true);
		// Until the count reads 200 a shot could still pass the page limit check, so the test
		// waits for it before shooting.
		waitFor(() -> {
			try {
				return pageCount.getInt(camera) == 200;
			} catch (IllegalAccessException e) {
				// A lambda for waitFor cannot throw the checked IllegalAccessException, so it is
				// wrapped.
				throw new RuntimeException(e);
			}
		});
		shoot(camera);
		assertEquals(app.getString(R.string.camera_error_limit_page_size), ShadowToast.getTextOfLatestToast());
		// Neither an upload service nor the uploading broadcast may be started when the limit
		// refuses the shot.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(sent("com.bririlia.daniubiji.START_PAGE_UPLOADING"));
	}

	@Test
	public void oneShotReturnsPictureAndSquareThumb() {
		guest();
		// as the profile form asks for an avatar
		Intent intent = new Intent(app, CameraActivity.class).putExtra("type", "oneShot").putExtra("thumbType", "square")
				.putExtra("thumbSize", 120).putExtra("crop_ratio_x", 1).putExtra("crop_ratio_y", 1);
		// Square thumb of 120 with crop ratio 1:1 gives a 120 by 120 thumbnail, checked at the
		// end.
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		// a tap on the shot button before the preview is up does nothing
		camera.get().findViewById(R.id.camera_shot_button).performClick();
		shoot(camera.get());
		waitFor(() -> camera.get().isFinishing());
		camera.pause().stop().destroy();
		// Result code and intent are read from the shadow after destroy, since the activity has
		// already finished.
		assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
		Intent result = shadowOf(camera.get()).getResultIntent();
		// kept in the image folder, which the camera's clearCache leaves alone
		assertEquals(CacheDirectoryHelper.getImageDir(app), new File(result.getStringExtra("filePath")).getParentFile());
		// The reported width and height must equal the real decoded size of the saved picture.
		BitmapFactory.Options picture = bounds(result.getStringExtra("filePath"));
		assertEquals(result.getIntExtra("width", 0), picture.outWidth);
		assertEquals(result.getIntExtra("height", 0), picture.outHeight);
		assertTrue(picture.outWidth > 0);
		BitmapFactory.Options thumb = bounds(result.getStringExtra("thumbFilePath"));
		assertEquals(120, thumb.outWidth);
		assertEquals(120, thumb.outHeight);
	}

	@Test
	public void previewTakesTheChosenSizeAndOnlyASupportedFocusMode() {
		guest();
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
				new Intent(app, CameraActivity.class).putExtra("type", "oneShot")).setup();
		// The preview is the first child of the preview container, the same view `shoot` drives.
		CameraPreview preview = (CameraPreview) ((ViewGroup) camera.get().findViewById(R.id.preview)).getChildAt(0);
		SurfaceHolder holder = preview.getHolder();
		preview.surfaceCreated(holder);
		// the device's camera: one more, wider preview size, and a fixed focus
		Camera.Parameters parameters = preview.camera.getParameters();
		// The device's parameters are saved as one flattened string so the finally block can put
		// them back whatever the asserts do.
		String device = parameters.flatten();
		// Adds a larger 1280x960 size and allows only "fixed" focus, so the preview must pick that
		// size and must not ask for an unsupported focus mode.
		parameters.set("preview-size-values", parameters.get("preview-size-values") + ",1280x960");
		parameters.set("focus-mode-values", "fixed");
		parameters.setFocusMode("fixed");
		try {
			preview.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
			assertEquals(1280, preview.camera.getParameters().getPreviewSize().width);
			assertEquals("fixed", preview.camera.getParameters().getFocusMode());
		} finally {
			// Restores the flattened parameters, so the added size and fixed focus do not carry
			// into later use of the camera.
			parameters.unflatten(device);
			camera.pause().stop().destroy();
		}
	}

	/** Android's part: the preview surface appears; then the user shoots and keeps the picture. */
	private static void shoot(CameraActivity camera) {
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.preview)).getChildAt(0);
		SurfaceHolder holder = preview.getHolder();
		// Every callback registered on the fake holder gets created and then changed at 480x800,
		// the same order Android uses when the surface appears.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		}
		camera.findViewById(R.id.camera_shot_button).performClick();
		// The keep button exists only once the shot has been taken, so the test waits for it
		// before clicking.
		waitFor(() -> camera.findViewById(R.id.camera_use_button) != null);
		camera.findViewById(R.id.camera_use_button).performClick();
		waitFor(() -> true);
	}

	private static BitmapFactory.Options bounds(String path) {
		assertTrue(path, new File(path).exists());
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded: outWidth and outHeight are filled without loading the
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	/**
	 * Returns the first broadcast with the action in the order they were sent, or null if none was
	 * sent.
	 */
	private Intent sent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return intent;
		return null;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String token() {
		return ApiClient.getInstance(app).authToken;
	}

	/** A notebook of the user with the given number of pages, made through the server's API. */
	private int notebook(int pages) throws Exception {
		// The pages are uploaded as 0.jpg, 1.jpg and so on; with 0 pages the loop does nothing and
		// the wait passes as soon as the server reports 0.
		int id = notebook(token(), "相册笔记");
		for (int i = 0; i < pages; i++)
			upload("/notebook/notebook/uploadPic?contentId=" + id + "&auth_token=" + token(), i + ".jpg");
		// Waits until the server's count matches, since pages may be counted after the upload
		// replies.
		waitFor(() -> pageSize(id) == pages);
		return id;
	}

	private int pageSize(int id) {
		// Checked exceptions from the call and the JSON parse become RuntimeException so this can
		// run inside waitFor lambdas.
		try {
			return new JSONObject(call("/notebook/notebook/requestPageSize?contentId=" + id + "&auth_token=" + token())).getInt("page_size");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
