/*
 * Resolves three named folders under the app's external files directory, creating each one on
 * first use, and offers scaling, cropping and copying helpers for bitmaps. The static uploading
 * set links the folders to the upload code: other code adds and removes paths, and clearCache
 * reads the set to decide which page files survive.
 */
package com.bririlia.daniubiji.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Folders under the app's external files directory and the bitmap helpers the camera, album and
 * comment code share. Each folder getter returns null when there is no storage (or no context).
 */
public class CacheDirectoryHelper {

	// Paths of the page files still to upload (added by PageUploadLauncher, removed by
	// PageUploadService); clearCache keeps them.
	static final Set<String> uploading = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Returns the named subfolder of getExternalFilesDir(null), creating any missing parents with
	 * it. A plain file that already has the folder's name also gives null, because isDirectory is
	 * false and mkdirs then fails.
	 */
	private static File getDir(Context context, String name) {
		if (context == null) {
			return null;
		}
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			return null;
		}
		File dir = new File(root, name);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}

	// Page files waiting for upload: "<name>.jpg" and "<name>.jpg.thumb.jpg".
	public static File getCacheDir(Context context) {
		return getDir(context, "cache");
	}

	// One-shot camera images whose paths are handed back to the caller; clearCache keeps them.
	public static File getImageDir(Context context) {
		return getDir(context, "image");
	}

	// Images attached to a comment that is being written.
	public static File getAttachmentDirectory(Context context) {
		return getDir(context, "attachment");
	}

	// Deletes the files in the cache folder, but not those still to upload.
	public static void clearCache(Context context) {
		File dir = getCacheDir(context);
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		// listFiles gives null when the folder cannot be read, and then nothing is deleted.
		if (files != null) {
			for (File file : files) {
				// Entries are matched by absolute path, so a file is kept only if its path was
				// stored in uploading in absolute form.
				if (!uploading.contains(file.getAbsolutePath())) {
					file.delete();
				}
			}
		}
	}

	// Scales to exactly width x height.
	public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	// The centre square of src, scaled to size x size. May return src itself.
	public static Bitmap cropToSquare(Bitmap src, int size) {
		int w = src.getWidth();
		int h = src.getHeight();
		// For a 400x300 source and size 100, side is 300, so the crop starts at x 50, y 0, and the
		// matrix scales by 100/300 to give 100x100.
		int side = Math.min(w, h);
		Matrix m = new Matrix();
		m.postScale((float) size / side, (float) size / side);
		return Bitmap.createBitmap(src, (w - side) / 2, (h - side) / 2, side, side, m, true);
	}

	// An independent copy, so that src can be recycled.
	public static Bitmap copyBitmap(Bitmap src) {
		// The copy is always ARGB_8888 and immutable, whatever config src had.
		return src.copy(Bitmap.Config.ARGB_8888, false);
	}

	// Scales src to cover width x height, then crops the centre to exactly that size. Null stays null.
	public static Bitmap scaleCenterCrop(Bitmap src, int width, int height) {
		if (src == null) {
			return null;
		}
		// The larger ratio makes the scaled image cover both sides. For a 200x100 source into
		// 100x100, scale is max(0.5, 1) = 1, scaled size is 200x100, left is -50 and top is 0, so
		// the middle 100 columns land in dst.
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		float scaledWidth = scale * src.getWidth();
		float scaledHeight = scale * src.getHeight();
		float left = (width - scaledWidth) / 2;
		float top = (height - scaledHeight) / 2;
		// Parts drawn at negative or overflowing coordinates are clipped by the canvas.
		Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(dst).drawBitmap(src, null,
				new RectF(left, top, left + scaledWidth, top + scaledHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return dst;
	}

	// A new bitmap that fits in size x size with the aspect ratio kept.
	public static Bitmap createThumbnail(Bitmap src, int size) {
		// The smaller ratio makes both sides fit. For 300x150 and size 100, scale is 1/3, which
		// gives 100x50.
		float scale = Math.min((float) size / src.getWidth(), (float) size / src.getHeight());
		// The floor of 1 stops a very thin image from rounding to a zero side, which
		// createScaledBitmap rejects.
		int w = Math.max(1, Math.round(src.getWidth() * scale));
		int h = Math.max(1, Math.round(src.getHeight() * scale));
		Bitmap thumb = Bitmap.createScaledBitmap(src, w, h, true);
		// createScaledBitmap can hand back src itself when the size is unchanged. Copying in that
		// case means the result never shares src.
		return thumb != src ? thumb : copyBitmap(src);
	}
}
