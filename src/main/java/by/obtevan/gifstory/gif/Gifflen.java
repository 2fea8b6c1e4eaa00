/*
 * Encodes frames into a GIF through three native calls, init, addFrame and close, which must run
 * in that order on one instance. The library is loaded when the class is first used. The static
 * makeAnimatedGif overloads settle the frame files, colour count and filter. The full overload
 * then decodes each file, optionally filters it, and hands 300x300 pixels to the encoder, writing
 * to a temp file that is renamed to the target when done. The instance save methods encode one
 * bitmap as a single-frame GIF at its own size.
 */
package by.obtevan.gifstory.gif;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import by.obtevan.gifstory.file.FileExtensionFilter;
import by.obtevan.gifstory.gif.filter.AcvFilter;
import by.obtevan.gifstory.utils.BitmapUtils;

import com.danikula.android.garden.io.CancelException;
import com.danikula.android.garden.io.IoUtils;
import com.danikula.android.garden.utils.Version;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Gifflen {

	static {
		System.loadLibrary("gifflen");
	}

	/**
	 * high quality conversions has 256 colors
	 */
	public static final int NORMAL_COLORS_COUNT = 256;

	/**
	 * low quality conversions has 128 colors
	 */
	public static final int LOW_COLORS_COUNT = 128;

	private static final int QUALITY = 100;

	/**
	 * Uses forward-sorted frames from the directory, the low colour count, and no filter, progress
	 * listener or cancellation.
	 */
	public static void makeAnimatedGif(File framesDir, File animatedGifFile)
			throws GifException {
		List<File> jpgFrames = Gif.getFrames(framesDir);
		makeAnimatedGif(jpgFrames, animatedGifFile, null, null, LOW_COLORS_COUNT, OnFrameProcessingListener.EMPTY, IoUtils.NO_CANCELATION);
	}

	public static void makeAnimatedGif(Gif gif, OnFrameProcessingListener listener,
	                                   IoUtils.CancelCondition condition)
			throws GifException {
		makeAnimatedGif(gif, LOW_COLORS_COUNT, listener, condition);
	}

	/**
	 * Frames come in the gif's play-mode order from getFrames, with its filter applied.
	 */
	public static void makeAnimatedGif(Gif gif, int colors, OnFrameProcessingListener listener,
	                                   IoUtils.CancelCondition condition)
			throws GifException {
		Preconditions.checkNotNull(gif, "Gif must not be null!");
		makeAnimatedGif(gif.getFrames(), gif.getAnimatedGifFile(), gif.getFilter(), null, colors, listener, condition);
	}

	/**
	 * Synchronized on the class, so only one such conversion runs at a time.
	 */
	@SuppressLint("NewApi")
	public static synchronized void makeAnimatedGif(List<File> framesFiles, File animatedGifFile,
	                                                AcvFilter filter, File filteredFramesDir, int colors,
	                                                OnFrameProcessingListener listener, IoUtils.CancelCondition condition)
			throws GifException {

		Preconditions.checkNotNull(framesFiles, "List of frames must not be null!");
		Preconditions.checkNotNull(animatedGifFile, "Target file must not be null!");
		Preconditions.checkNotNull(listener, "Converting listener must not be null!");
		Preconditions.checkNotNull(condition, "Canceler must not be null!");

		File tempAttach = new File(animatedGifFile.getAbsolutePath() + ".temp");

		try {
			animatedGifFile.getParentFile().mkdirs();
			Gifflen gifflen = new Gifflen();

			// GIF delays count hundredths of a second, so the millisecond delay is divided by 10,
			// dropping any remainder.
			int frameDelay = GifEngine.FRAME_DELAY_MS / 10;

			int size = GifEngine.FRAME_SIZE;
			int result = gifflen.init(tempAttach.getAbsolutePath(), size, size, colors, QUALITY, frameDelay);

			if (result != 0) {
				throw new GifException("Error init data for saving gif to attach!");
			}

			int totalCount = framesFiles.size();
			int counter = 0;

			Bitmap filtered = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// On Honeycomb and later the decoded bitmap is mutable, so the next decode can reuse
			// it through inBitmap; older versions recycle each bitmap instead.
			if (Version.hasHoneycomb()) {
				options.inMutable = true;
				options.inSampleSize = 1;
			}

			// One pixel buffer serves every frame. getPixels reads the top-left 300x300 region, so
			// each frame must be at least that large.
			int[] pixels = new int[size * size];
			for (File frameFile : framesFiles) {
				String filePath = frameFile.getAbsolutePath();

				// reuse memory of the previous bitmap where supported
				if (Version.hasHoneycomb() && filtered != null) {
					options.inBitmap = filtered;
				}

				filtered = BitmapFactory.decodeFile(filePath, options);
				if (filter != null) {
					Bitmap newFiltered = filter.applyToBitmap(filtered);

					if (!Version.hasHoneycomb()) {
						filtered.recycle();
					}
					filtered = newFiltered;
				}

				filtered.getPixels(pixels, 0, size, 0, 0, size, size);
				gifflen.addFrame(pixels);

				// Cancellation is checked after each frame is handed over. The encoder is closed
				// before throwing, and finally removes the temp file.
				if (condition.isCanceled()) {
					gifflen.close();
					throw new CancelException("Making animated gif is canceled!");
				}

				// When a directory is given, each encoded frame is also kept under its numbered
				// name: a filtered frame is re-encoded as JPG at quality 80, and an unfiltered one
				// is copied byte for byte.
				if (filteredFramesDir != null) {
					File targetFile = new File(filteredFramesDir, Gif.formatFileName(counter, FileExtensionFilter.Extension.JPG));
					if (filter != null) {
						BitmapUtils.saveBitmap(filtered, targetFile, 80);
					} else {
						Files.copy(frameFile, targetFile);
					}
				}

				// counter is zero-based, so 6 frames report 0 to 5 out of 6.
				listener.onFrameProcessed(counter, totalCount);
				counter++;

				if (!Version.hasHoneycomb()) {
					filtered.recycle();
				}
			}

			gifflen.close();
			tempAttach.renameTo(animatedGifFile);

		} catch (IOException e) {
			// On an I/O failure the target is deleted and the error wrapped. finally removes the
			// temp file whether or not the conversion succeeds; after a successful rename that
			// file no longer exists.
			animatedGifFile.delete();
			throw new GifException("Error making animated gif from " + framesFiles, e);
		} finally {
			tempAttach.delete();
		}
	}

	public void saveAsGif(File source, File target) throws GifException {
		Preconditions.checkNotNull(source, "Source must not be null!");
		Preconditions.checkNotNull(target, "Target must not be null!");
		Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
		save(bitmap, target);
	}

	public void save(Bitmap bitmap, File file) throws GifException {
		save(bitmap, file, LOW_COLORS_COUNT, QUALITY);
	}

	/**
	 * A non-zero init result means the encoder could not start, so no frame is written.
	 */
	public void save(Bitmap bitmap, File file, int colors, int quality) throws GifException {
		Preconditions.checkNotNull(file, "Gif attach must not be null!");
		Preconditions.checkNotNull(bitmap, "Bitmap must not be null!");

		int frameDelay = GifEngine.FRAME_DELAY_MS / 10;

		int result = init(file.getAbsolutePath(), bitmap.getWidth(), bitmap.getHeight(), colors, quality, frameDelay);

		if (result != 0) {
			throw new GifException("Error init data for saving gif to attach!");
		}

		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		addFrame(pixels);
		close();
	}

//--------------------------------EXPORT METHODS--------------------------------

	private native int init(String filename, int gifWidth, int gifHeight, int numColors, int quality, int globalDelay);

	private native int addFrame(int[] pixels);

	private native void close();

//---------------------------- END OF EXPORT METHODS ----------------------------

}
