/*
 * Tests the photo album against MediaStoreStandIn, a provider whose rows are JPEG files in the
 * cache folder, newest first. Tests add pictures with picture, open the album from the camera, the
 * comment area or the cover picker, tap grid cells by position and read the intents and results
 * the album returns. Services the app starts are drained with started and run by hand through
 * Robolectric controllers.
 */
package com.bririlia.daniubiji.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.camera.CameraActivity;
import com.bririlia.daniubiji.camera.PageUploadService;
import com.bririlia.daniubiji.camera.StartPageUploadingFromAlbumService;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class AlbumTest extends AppTest {

	@Before
	public void deviceAlbum() {
		// A new provider for each test, so ids count from 1 again.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	@Test
	public void batchFromCameraUploadsPicturesAtTheChosenAngleAndTheViewerShowsThem() throws Exception {
		guest();
		String token = ApiClient.getInstance(app).authToken;
		int id = notebook(token, "相册笔记");
		// older gets id 1, newer id 2 and the third id 3; newest first puts them at grid positions
		// 2, 1 and 0.
		long older = picture(600, 800), newer = picture(480, 640);
		picture(400, 600);
		NotebookViewerActivity viewer = start(new Intent(app, NotebookViewerActivity.class).putExtra("content_id", id));
		View cameraButton = viewer.findViewById(R.id.notebook_header_camera_button);
		waitFor(() -> cameraButton.getVisibility() == View.VISIBLE);
		cameraButton.performClick();
		CameraActivity camera = start(waitForStart(CameraActivity.class));
		camera.findViewById(R.id.camera_to_album_button).performClick();
		PhotoAlbumActivity album = start(waitForStart(PhotoAlbumActivity.class));
		GridView grid = loaded(album, 3);
		((Spinner) album.findViewById(R.id.photo_album_angle_list_spinner)).setSelection(1);
		waitFor(() -> ((AlbumAdapter) grid.getAdapter()).getAngle() == 90);
		// Position 2 is older and position 1 is newer, so the prepare intents follow the order of
		// the taps.
		tap(grid, 2);
		tap(grid, 1);
		album.findViewById(R.id.photo_album_submit_button).performClick();
		assertTrue(album.isFinishing());

		List<Intent> prepare = started(2);
		assertEquals(older, prepare.get(0).getLongExtra("file_id", 0));
		assertEquals(newer, prepare.get(1).getLongExtra("file_id", 0));
		for (Intent intent : prepare) {
			assertEquals(StartPageUploadingFromAlbumService.class.getName(), intent.getComponent().getClassName());
			assertEquals(90, intent.getIntExtra("angle", 0));
			// Services are not run on their own, so each is created and given its start command
			// here.
			Robolectric.buildService(StartPageUploadingFromAlbumService.class, intent).create().startCommand(0, 1);
		}
		ViewGroup strip = (ViewGroup) viewer.findViewById(R.id.notebook_thumb_list);
		List<Intent> uploads = started(2);
		for (Intent intent : uploads)
			Robolectric.buildService(PageUploadService.class, intent).create().startCommand(0, 1);
		// Waits for the strip's waiting thumb, tagged with the uploaded file's name.
		waitFor(() -> strip.findViewWithTag("content_file:" + uploads.get(1).getStringExtra("file_name")) != null);
		// Waits until both uploads have announced UPLOADED_PAGE.
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.filter(sent -> "com.bririlia.daniubiji.UPLOADED_PAGE".equals(sent.getAction())).count() == 2);
		// the viewer asks for the new pages 8 s after the upload; they take the waiting ones' place
		waitFor(() -> strip.findViewWithTag("content_file:" + uploads.get(0).getStringExtra("file_name")) == null
				&& strip.findViewWithTag("content_file:" + uploads.get(1).getStringExtra("file_name")) == null);
		assertEquals(4, strip.getChildCount()); // cover, 2 pages, action
		assertTrue(((TextView) viewer.findViewById(R.id.notebook_header_page_count)).getText().toString().endsWith("/2"));
		// The server holds the two new pages.
		assertEquals(2, new JSONObject(call("/notebook/notebook/getPageInfo?contentId=" + id
				+ "&auth_token=" + token)).getJSONArray("resources").length());
	}

	@Test
	public void commentImageFromTheAlbumIsTurnedByTheChosenAngle() throws Exception {
		// Another user's public notebook, so the guest can comment on it.
		int id = publish(otherUser(), "看图的笔记", "cn", "zh", 1, 1);
		guest();
		long picture = picture(400, 300);
		NotebookViewerActivity viewer = start(new Intent(app, NotebookViewerActivity.class).putExtra("content_id", id)
				.putExtra("selectTab", "comments"));
		// Moves the looper's clock 600 ms ahead, so the viewer's delayed tasks up to then have
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		viewer.findViewById(R.id.notebook_comment_album_button).performClick();
		// Gives the viewer the album's result as if the album returned it.
		shadowOf(viewer).receiveResult(waitForStart(PhotoAlbumActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("file_ids", new long[] { picture }).putExtra("angle", 90));
		ViewGroup attached = (ViewGroup) viewer.findViewById(R.id.notebook_comment_attached_image_area);
		// Legacy graphics draw no turned pixels: the shown bitmap tells how it was made.
		Bitmap shown = ((BitmapDrawable) ((ImageView) attached.getChildAt(0)).getDrawable()).getBitmap();
		assertTrue(shadowOf(shown).getDescription().contains("rotate=90.0"));
	}

	@Test
	public void commentPickStopsAtItsLimitAndReturnsIdsAndAngle() throws Exception {
		guest();
		// The ids are wide 1, small 2, tall 3; the grid shows tall, small, wide.
		long wide = picture(400, 300), small = picture(200, 400), tall = picture(400, 600);
		// as the viewer asks for two comment images
		Intent intent = new Intent(app, PhotoAlbumActivity.class).putExtra("type", 2).putExtra("content_id", 1)
				.putExtra("limit_count", 2).putExtra("image_size_limiter_enabled", true);
		// Counted before the album starts, so its thumbnail threads are what is added.
		long workers = thumbnailWorkers();
		PhotoAlbumActivity album = start(intent);
		GridView grid = loaded(album, 3);
		assertTrue(thumbnailWorkers() <= workers + 1); // one thread serves all the thumbnails
		View submitArea = (View) album.findViewById(R.id.photo_album_submit_button).getParent();
		// The submit area stays hidden until a picture is chosen.
		assertEquals(View.GONE, submitArea.getVisibility());
		tap(grid, 0);
		assertEquals(View.VISIBLE, submitArea.getVisibility());
		// The small picture is accepted but warns with the size toast, and the result holds it.
		tap(grid, 1);
		assertEquals(app.getString(R.string.photo_album_message_page_image_size_limiter, 2),
				ShadowToast.getTextOfLatestToast());
		// Two are already chosen, so the third tap hits the limit of 2.
		tap(grid, 2);
		assertEquals(app.getString(R.string.photo_album_message_limit_count, 2), ShadowToast.getTextOfLatestToast());
		album.findViewById(R.id.photo_album_submit_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
		assertArrayEquals(new long[] {tall, small}, shadowOf(album).getResultIntent().getLongArrayExtra("file_ids"));
		// No angle was picked, so 0 is returned.
		assertEquals(0, shadowOf(album).getResultIntent().getIntExtra("angle", -1));
	}

	@Test
	public void cropGivesTheCoverPickerAFileAtItsRatio() throws Exception {
		guest();
		picture(600, 600);
		// as the cover picker asks for a picture
		Intent intent = new Intent(app, PhotoAlbumActivity.class).putExtra("type", 1).putExtra("crop_ratio_x", 400)
				.putExtra("crop_ratio_y", 548);
		PhotoAlbumActivity album = start(intent);
		tap(loaded(album, 1), 0);
		IntentForResult crop = shadowOf(album).getNextStartedActivityForResult();
		PhotoCropperActivity cropper = start(crop.intent);
		cropper.findViewById(R.id.photo_cropper_use_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// Hands the cropper's result to the album, which turns it into its own result.
		shadowOf(album).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

		Intent result = shadowOf(album).getResultIntent();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(result.getStringExtra("thumbFilePath"), options);
		assertEquals(result.getIntExtra("width", 0), options.outWidth);
		assertEquals(result.getIntExtra("height", 0), options.outHeight);
		// 400/548 is about 0.730; the file's ratio must lie within 0.02 of it.
		assertEquals(400.0 / 548, (double) options.outWidth / options.outHeight, 0.02);
	}

	@Test
	public void cropTheAlbumCannotTakeShowsAnError() throws Exception {
		guest();
		long id = picture(600, 600);
		PhotoCropperActivity cropper = start(new Intent(app, PhotoCropperActivity.class).putExtra("file_id", id));
		// the device's album takes no new picture (no storage access)
		Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
		cropper.findViewById(R.id.photo_cropper_use_button).performClick();
		assertEquals(app.getString(R.string.camera_error_save_image), ShadowToast.getTextOfLatestToast());
		// The cropper stays open on the error.
		assertFalse(cropper.isFinishing());
	}

	@Test
	public void longPressPreviewsAtTheChosenAngle() throws Exception {
		guest();
		long id = picture(400, 600);
		Intent intent = new Intent(app, PhotoAlbumActivity.class).putExtra("type", 2).putExtra("limit_count", 2);
		PhotoAlbumActivity album = start(intent);
		GridView grid = loaded(album, 1);
		((Spinner) album.findViewById(R.id.photo_album_angle_list_spinner)).setSelection(3);
		waitFor(() -> ((AlbumAdapter) grid.getAdapter()).getAngle() == 270);
		grid.getChildAt(0).performLongClick();
		Intent preview = waitForStart(PhotoPreviewActivity.class);
		assertEquals(id, preview.getLongExtra("file_id", 0));
		assertEquals(270, preview.getIntExtra("angle", 0));
		PhotoPreviewActivity shown = start(preview);
		waitFor(() -> shown.findViewById(R.id.photo_preview_progress_bar).getVisibility() != View.VISIBLE);
		assertNotNull(((ImageView) shown.findViewById(R.id.photo_preview_image)).getDrawable());
	}

	private static GridView loaded(PhotoAlbumActivity album, int count) {
		GridView grid = (GridView) album.findViewById(R.id.album_gridview);
		// All pictures fit on screen, so the child count equals the number of pictures.
		waitFor(() -> grid.getChildCount() == count);
		return grid;
	}

	private static void tap(GridView grid, int position) {
		// Calls the grid's item click listener as a tap on that cell would.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
	}

	/** The threads that serve the album's thumbnails. */
	private static long thumbnailWorkers() {
		// Counts live threads whose stack shows a ThumbnailWorker frame.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(ThumbnailWorker.class.getName()))).count();
	}

	/** Waits for the next services the app starts. */
	private List<Intent> started(int count) {
		List<Intent> started = new ArrayList<Intent>();
		waitFor(() -> {
			// Collects every queued service start; more starts than count would never match and
			// the wait times out.
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
				started.add(next);
			return started.size() == count;
		});
		return started;
	}

	/** A picture taken on the device: its row added to the MediaStore, its file written. */
	private long picture(int width, int height) throws IOException {
		// The returned uri ends in the new row's id, through which the JPEG is written.
		Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return ContentUris.parseId(uri);
	}

	/** The device's MediaStore (the host's): one row per picture file, the newest first. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Position id - 1 holds the file of row id.
		 */
		private final List<File> files = new ArrayList<File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		// The picture's file is read and written through the streams Robolectric's resolver hands out.
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Files are named picture0.jpg, picture1.jpg and so on; the row id is the list size
			// after the add, so the first id is 1.
			File file = new File(getContext().getCacheDir(), "picture" + files.size() + ".jpg");
			files.add(file);
			Uri picture = ContentUris.withAppendedId(uri, files.size());
			// The resolver opens streams for this uri only through these suppliers, both on the
			// same file.
			shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(picture, () -> {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				}
			});
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(picture, () -> {
				try {
					return new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				}
			});
			return picture;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
			// Goes from the highest id down, so the newest comes first. The collection uri gets
			// every row and an item uri only its own: with 3 files, ".../2" gives one row for
			// picture1.jpg.
			for (int id = files.size(); id > 0; id--)
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || ContentUris.parseId(uri) == id)
					cursor.addRow(new Object[] {id, files.get(id - 1).getPath()});
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Reports one row changed but stores nothing.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	/** A MediaStore that takes no new picture. */
	public static class RefusingMediaStore extends MediaStoreStandIn {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// A null uri is how the refusal shows to the caller.
			return null;
		}
	}
}
