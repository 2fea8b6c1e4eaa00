/*
 * Turns camera preview buffers into a numbered sequence of 300-pixel square JPG files for one Gif.
 * saveCameraPreview queues raw NV21 buffers and starts a single worker thread on first use. The
 * worker crops, scales, rotates and writes each frame, naming it by the number of frames saved so
 * far. Atomic submitted and saved counters, together with a target framesCount, decide when
 * capture is complete. Once the queue is empty and saved equals the target, leftover files are
 * deleted and the listener is told the gif is ready. Listener calls are posted through a Handler
 * made on the constructing thread, so that thread needs a Looper.
 */
package by.obtevan.gifstory.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.util.TimingLogger;

import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.file.FileHelper;
import by.obtevan.gifstory.utils.BitmapUtils;
import by.obtevan.gifstory.utils.GifstoryUtils;
import by.obtevan.gifstory.utils.Time;

import com.danikula.android.garden.io.Files;
import com.danikula.android.garden.utils.ReflectUtils;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class GifEngine {

	/**
	 * default pixel size of gif in pixels (300x300)
	 */
	public static final int FRAME_SIZE = 300;

	/**
	 * default JPG quality (0-100)
	 */
	private static final int FRAME_JPG_QUALITY = 80;

	/**
	 * max count of frames
	 */
	public static final int MAX_FRAMES = 60;

	/**
	 * frames per second (15 fps by default)
	 */
	public static final int FPS = 15;

	/**
	 * frame delay in ms
	 */
	public static final int FRAME_DELAY_MS = (int) Time.SECOND.millis / FPS;

	/**
	 * isBusy refuses new frames once the used-memory ratio reaches this fraction.
	 */
	private static final float ALLOWED_ALLOCATED_MEMORY = .95f;

	/**
	 * empty listener
	 */
	private static final OnEngineListener EMPTY_LISTENER = ReflectUtils.newInstance(OnEngineListener.class);

	/**
	 * listener to register result
	 */
	private OnEngineListener listener = EMPTY_LISTENER;

	private Context context;

	/**
	 * counter of frames which is submitted to create gif
	 */
	private AtomicInteger submittedFramesCount = new AtomicInteger();

	/**
	 * counter of frames which have already saved
	 */
	private AtomicInteger savedFramesCount = new AtomicInteger();

	/**
	 * Bounded to MAX_FRAMES, and add throws IllegalStateException when the queue is full. The
	 * caller thread adds and removes frames, and the worker takes them.
	 */
	private LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>(MAX_FRAMES);

	/**
	 * frame rotation
	 */
	private int rotationDegrees;

	/**
	 * thread which saves queued raw frames
	 */
	private Thread rawDataSaver;

	private Gif gif;

	/**
	 * The saved-frame count at which the gif counts as ready. It is volatile because the worker
	 * reads it while other threads change it.
	 */
	private volatile int framesCount = MAX_FRAMES;

	/**
	 * new Handler() binds to the calling thread's Looper, and every listener callback later runs
	 * there.
	 */
	public GifEngine(Context context) {
		this.context = Preconditions.checkNotNull(context, "Context must not be null!").getApplicationContext();
		uiHandler = new Handler();
		gif = newGif();
	}

	/**
	 * Sets any result listener
	 *
	 * @param listener result listener
	 */
	public void setListener(OnEngineListener listener) {
		this.listener = listener == null ? EMPTY_LISTENER : listener;
	}

	/**
	 * Sets orientation of captured frames
	 *
	 * @param rotationDegrees rotation in degrees
	 */
	public void setRotationDegrees(int rotationDegrees) {
		this.rotationDegrees = rotationDegrees;
	}

	/**
	 * Queues camera's preview to be saved as JPG bitmap
	 *
	 * @param rawData raw data in yuv format from {@link android.hardware.Camera}
	 * @param size    preview size
	 */
	public void saveCameraPreview(final byte[] rawData, final Camera.Size size) {
		Preconditions.checkNotNull(rawData, "Preview must not be null!");
		Preconditions.checkNotNull(size, "Preview size must not be null!");

		if (isMaxFramesCountAchieved()) {
			Log.w(GifstoryApplication.LOG_TAG, "Max count of frames is achieved. Skip saving.");
		} else if (isBusy()) {
			Log.w(GifstoryApplication.LOG_TAG, "There is no memory resources to save frame. Skip saving.");
		} else {
			frames.add(new Frame(rawData, size));

			// The worker is started once and reused. reset and release null this field, so the
			// next queued frame starts a new thread.
			if (rawDataSaver == null) {
				rawDataSaver = new Thread(new WorkerRunnable());
				rawDataSaver.start();
			}

			// The counter rises only after the frame is queued.
			submittedFramesCount.incrementAndGet();
			postOnUiFramesCountIsChanged();
		}
	}

	/**
	 * Checks if gif engine has no memory to save more frames
	 *
	 * @return true if allocated memory is up to 95% allowed memory
	 */
	public boolean isBusy() {
		return GifstoryUtils.getUsedMemoryRatio() >= ALLOWED_ALLOCATED_MEMORY;
	}

	/**
	 * Check the count of submitted frames
	 *
	 * @return true if max count of submitted frames is achieved
	 */
	public boolean isMaxFramesCountAchieved() {
		return submittedFramesCount.get() >= MAX_FRAMES;
	}

	/**
	 * Changes max frames count to the count of frames submitted at the moment
	 *
	 * @return true if frames count is changed
	 */
	public boolean fixFramesCount() {
		// Applies only once at least one frame is saved. Example: with 20 submitted and 18 saved,
		// the target becomes 20 and ready is reported after two more saves; if all 20 were already
		// saved, the call below reports it at once.
		boolean fixed = savedFramesCount.intValue() != 0;
		if (fixed) {
			framesCount = submittedFramesCount.get();
			onFramesCountChanged();
		}
		return fixed;
	}

	/**
	 * Sets max frames count
	 */
	public void setMaxFramesCount() {
		framesCount = MAX_FRAMES;
	}

	public synchronized void reset() {
		framesCount = MAX_FRAMES;
		submittedFramesCount.set(0);
		savedFramesCount.set(0);
		frames.clear();

		// Interrupting ends the worker whether it is blocked in take or in the middle of a frame,
		// which is then discarded. The gif directory is deleted afterwards, and a new Gif is
		// built.
		if (rawDataSaver != null) {
			rawDataSaver.interrupt();
		}
		rawDataSaver = null;

		try {
			Files.delete(gif.getRootDirectory());
		} catch (IOException e) {
			Log.e(GifstoryApplication.LOG_TAG, "Error removing gif directory " + gif.getRootDirectory(), e);
		}
		gif = newGif();
	}

	/**
	 * Detects minimal preview size which is not less than 300x300
	 *
	 * @param params camera parameters
	 * @return allowed frame size
	 */
	public Camera.Size getMinAllowedPreviewSize(Camera.Parameters params) {
		// Picks the smallest-area size with both sides at least FRAME_SIZE, keeping the first on
		// ties. Of 352x288, 640x480 and 1280x720, 352x288 fails on height and 640x480 wins. If no
		// size qualifies, the largest is used.
		Camera.Size result = null;

		Log.d(GifstoryApplication.LOG_TAG, "Allowed preview sizes:");
		for (Camera.Size s : params.getSupportedPreviewSizes()) {
			if (s.width >= FRAME_SIZE && s.height >= FRAME_SIZE) {
				Log.d(GifstoryApplication.LOG_TAG, String.format("%dx%d", s.width, s.height));

				if (result == null) {
					result = s;
				} else {
					int resultSquare = result.width * result.height;
					int newSquare = s.width * s.height;

					if (newSquare < resultSquare) {
						result = s;
					}
				}
			}
		}

		if (result == null) {
			result = getMaxPreviewSize(params);
		}

		return (result);
	}

	/**
	 * Returns the largest-area size, the first one on ties, or null for an empty list.
	 */
	private Camera.Size getMaxPreviewSize(Camera.Parameters params) {
		Camera.Size result = null;

		for (Camera.Size s : params.getSupportedPreviewSizes()) {
			if (result == null) {
				result = s;
			} else {
				int resultSquare = result.width * result.height;
				int newSquare = s.width * s.height;

				if (newSquare > resultSquare) {
					result = s;
				}
			}
		}

		return (result);
	}

	/**
	 * An empty queue means the newest frame was already written, so only the saved count drops.
	 * Its file keeps that index and is overwritten by the next saved frame or deleted by
	 * removeExcessFrames. Otherwise the newest queued frame is dropped before it is saved.
	 */
	public synchronized void removeLastFrame() {
		if (submittedFramesCount.intValue() != 0) {
			if (frames.isEmpty()) {
				savedFramesCount.decrementAndGet();
			} else {
				removeLastSubmittedPreview();
			}
			submittedFramesCount.decrementAndGet();
			onFramesCountChanged();
		}
	}

	/**
	 * Stops the worker and drops queued frames but, unlike reset, keeps the counters, the files
	 * and the current Gif.
	 */
	public void release() {
		if (rawDataSaver != null) {
			frames.clear();
			rawDataSaver.interrupt();
			rawDataSaver = null;
		}
	}

	/**
	 * take blocks while the queue is empty. The loop ends when the interrupt flag is seen or when
	 * take is interrupted.
	 */
	private void processFramesQueue() {
		try {
			while (!Thread.interrupted()) {
				Frame frame = frames.take();
				saveFrame(frame);
			}
		} catch (InterruptedException e) {
			Log.v(GifstoryApplication.LOG_TAG, "Saving of raw data is interrupted!");
		}
	}

	private void saveFrame(Frame frame) {
		try {
			byte[] frameData = frame.data;
			// The file index is the saved count read before decoding. One worker saves frames in
			// queue order, so indexes run 0, 1, 2 without gaps.
			int frameCount = savedFramesCount.get();
			TimingLogger timings = new TimingLogger(GifstoryApplication.LOG_TAG, String.format("Save frame %d, size %d bytes", frameCount, frameData.length));
			byte[] jpegData = decodeYuv(frameData, frame.previewSize.width, frame.previewSize.height);
			timings.addSplit("Raw YUV data is decoded");

			Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
			timings.addSplit("Bitmap is decoded");

			Bitmap modifiedBitmap = scaleAndRotate(bitmap, frame.previewSize.height);
			timings.addSplit("Bitmap is rotated and scaled");

			// If interrupted during decoding, the frame is discarded without being written or
			// counted. The flag stays set, so the worker's loop then ends.
			if (!Thread.currentThread().isInterrupted()) {
				File jpgFrameFile = gif.newJpgFrameFile(frameCount);
				saveAsJpgAndRecycle(modifiedBitmap, jpgFrameFile);
				timings.addSplit("Frame is saved");

				savedFramesCount.incrementAndGet();
				onFramesCountChanged();
			} else {
				modifiedBitmap.recycle();
			}

			bitmap.recycle();
		} catch (IOException e) {
			// An IOException becomes a GifException with a localized message. Any other Throwable,
			// OutOfMemoryError included, is posted as is. In both cases the frame is skipped and
			// not counted.
			postOnUiRecoverableError(e, R.string.gif_engine_error_save_frame);
		} catch (Throwable e) {
			postError(e);
		}
	}

	/**
	 * Crops a centered square whose side is the preview height, then compresses it to JPEG. For
	 * example, 640x480 gives x from 80 to 560, a 480x480 image; this needs width at least height.
	 */
	private byte[] decodeYuv(byte[] frameData, int width, int height) throws IOException {
		YuvImage yuvImage = new YuvImage(frameData, ImageFormat.NV21, width, height, null);
		Rect cropRect = new Rect((width - height) / 2, 0, (width - height) / 2 + height, height);
		ByteArrayOutputStream frameJpgBytesStream = new ByteArrayOutputStream();
		yuvImage.compressToJpeg(cropRect, FRAME_JPG_QUALITY, frameJpgBytesStream);
		frameJpgBytesStream.close();
		return frameJpgBytesStream.toByteArray();
	}

	/**
	 * Synchronized because it runs on the worker after each save and on other threads from
	 * fixFramesCount and removeLastFrame. Requiring an empty queue keeps frames that are still
	 * waiting from being left out.
	 */
	private synchronized void onFramesCountChanged() {
		postOnUiFramesCountIsChanged();
		if (frames.isEmpty() && savedFramesCount.intValue() == framesCount) {
			removeExcessFrames();
			postOnUiGifReady();
		}
	}

	/**
	 * Deletes files from the saved count up to index MAX_FRAMES - 1, such as those left behind by
	 * removeLastFrame.
	 */
	private void removeExcessFrames() {
		for (int i = savedFramesCount.intValue(); i < MAX_FRAMES; i++) {
			File file = gif.newJpgFrameFile(i);
			file.delete();
		}
	}

	/**
	 * The scale maps the square side to FRAME_SIZE; for example, 480 gives 0.625 and a 300x300
	 * result. The rotation is applied after scaling, and the source region uses the height on both
	 * sides to match the square crop.
	 */
	private Bitmap scaleAndRotate(Bitmap bitmap, int previewFrameSize) {
		Matrix matrix = new Matrix();
		float scaleSize = (float) FRAME_SIZE / previewFrameSize;
		matrix.postScale(scaleSize, scaleSize);
		matrix.postRotate(rotationDegrees);

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Recycles the bitmap even when writing fails.
	 */
	private void saveAsJpgAndRecycle(Bitmap bitmap, File jpgFrameFile) throws IOException {
		try {
			BitmapUtils.saveBitmap(bitmap, jpgFrameFile, FRAME_JPG_QUALITY);
		} finally {
			bitmap.recycle();
		}
	}

	private void removeLastSubmittedPreview() {
		Frame lastElement = null;
		Iterator<Frame> iterator = frames.iterator();
		while (iterator.hasNext()) {
			lastElement = iterator.next();
		}
		frames.remove(lastElement);
	}

	private Gif newGif() {
		File gifRootDirectory = FileHelper.newCacheSubDirectory(context, "camera");
		return new Gif(gifRootDirectory);
	}

	private void postOnUiGifReady() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGifReady(gif, FRAME_DELAY_MS);
			}
		});
	}

	/**
	 * The counts are read when the post runs, not when it is queued, so a callback may see later
	 * values.
	 */
	private void postOnUiFramesCountIsChanged() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFramesCountChanged(savedFramesCount.get(), submittedFramesCount.get());
			}
		});
	}

	private void postOnUiRecoverableError(Exception e, int messageId) {
		String message = context.getString(messageId);
		postError(new GifException(message, e));
	}

	private void postError(final Throwable error) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGifEngineError(error);
			}
		});
	}

	private class WorkerRunnable implements Runnable {
		@Override
		public void run() {
			processFramesQueue();
		}
	}

	public interface OnEngineListener {
		void onGifReady(Gif gif, int frameDelayMs);

		void onFramesCountChanged(int savedFramesCount, int submittedFramesCount);

		void onGifEngineError(Throwable error);
	}

	/**
	 * A queued preview buffer with its size; the array is stored as given.
	 */
	private static final class Frame {

		private final byte[] data;

		private final Camera.Size previewSize;

		private Frame(byte[] data, Camera.Size previewSize) {
			this.data = data;
			this.previewSize = previewSize;
		}
	}

	private Handler uiHandler;

}
