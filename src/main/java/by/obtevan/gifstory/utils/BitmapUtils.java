/*
 * Builds a blurred, half-size snapshot of an activity's window and writes it as a JPEG into the
 * app cache directory. blurScreenAndSave chains the steps: makeSmallScreenShot reads the decor
 * view's drawing cache, or falls back to a drawable resource, and scales it down by
 * MINI_SCREENSHOOT_RATIO. blurAndSave then passes the result to blur, which hands two ARGB_8888
 * bitmaps to a native routine. saveBitmap finally compresses the blurred copy to a file named by
 * the current time in milliseconds.
 */
package by.obtevan.gifstory.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

	/**
	 * Divisor applied to both screenshot dimensions, so a 1080x1920 window becomes a 540x960
	 * bitmap with a quarter of the pixels to blur.
	 */
	private static final int MINI_SCREENSHOOT_RATIO = 2;

	static {
		// Runs once when the class is first used, so the native blur method is bound before any
		// caller can reach it.
		System.loadLibrary("bitmaputils");
	}

	public static File blurScreenAndSave(Activity activity, int radiusPx, int defaultBitmapResId) throws IOException {
		Bitmap screenShot = makeSmallScreenShot(activity, defaultBitmapResId);
		return blurAndSave(activity, radiusPx, screenShot);
	}

	public static File blurAndSave(Activity activity, int radiusPx, Bitmap bitmap) throws IOException {
		Bitmap blurredBitmap = blur(bitmap, radiusPx);
		// The input bitmap is recycled once blurring is done, so callers must not draw or reuse
		// the bitmap they passed in.
		bitmap.recycle();

		File targetFile = new File(activity.getCacheDir(), String.valueOf(System.currentTimeMillis()));
		saveBitmap(blurredBitmap, targetFile);
		return targetFile;
	}

	public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
		// Defaults to quality 100, the top of the range that the overload below accepts.
		saveBitmap(bitmap, file, 100);
	}

	public static void saveBitmap(Bitmap bitmap, File file, int quality) throws IOException {
		Preconditions.checkNotNull(bitmap, "Bitmap must not be null!");
		Preconditions.checkNotNull(file, "File must not be null!");
		// Accepted qualities are 1 to 100; 0 and negatives fail with IllegalArgumentException
		// before any file is touched.
		Preconditions.checkArgument(quality > 0 && quality <= 100, "Quality must be in range (0..100]");

		Files.createParentDirs(file);

		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// JPEG has no alpha channel, so any transparency in the bitmap is lost in the saved
			// file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			IoUtils.closeSilently(out);
		}
	}

	public static Bitmap makeSmallScreenShot(Activity activity, int defaultBitmapResId) {
		View view = activity.getWindow().getDecorView();
		boolean drawingCacheEnabled = view.isDrawingCacheEnabled();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap screenShot = view.getDrawingCache();

		// drawing cache may fail to create screenshot, so we use
		// default image
		if (screenShot == null) {
			screenShot = BitmapFactory.decodeResource(activity.getResources(), defaultBitmapResId);
		}

		// Integer division drops odd pixels, and the true flag asks for filtered scaling, which
		// smooths the downsized image.
		Bitmap smallScreenShot = Bitmap.createScaledBitmap(screenShot, //
				screenShot.getWidth() / MINI_SCREENSHOOT_RATIO, //
				screenShot.getHeight() / MINI_SCREENSHOOT_RATIO, //
				true //
		);

		view.setDrawingCacheEnabled(drawingCacheEnabled);
		screenShot.recycle();
		return smallScreenShot;
	}

	public static Bitmap blur(Bitmap bitmap, int radius) {
		Preconditions.checkNotNull(bitmap, "Bitmap must be not null!");
		Preconditions.checkArgument(radius > 0);

		Bitmap bitmapToBlur = bitmap;
		// The native routine works on ARGB_8888 pixels, so any other config is first converted
		// into a mutable copy.
		if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
			bitmapToBlur = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		// The output is always a new mutable ARGB_8888 copy with the input's dimensions, so the
		// caller's bitmap is left unchanged.
		Bitmap bitmapOut = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		blur(bitmapToBlur, bitmapOut, radius);
		return bitmapOut;
	}

	/**
	 * Reads pixels from bitmapIn and writes the blurred result into bitmapOut; both are ARGB_8888
	 * and the same size.
	 */
	private native static void blur(Bitmap bitmapIn, Bitmap bitmapOut, int radius);

}
