/*
 * Describes one captured GIF by its root directory, where numbered JPG frames sit in a "jpg"
 * subfolder and the encoded result is "animated.gif" beside them, plus a play mode and an optional
 * colour filter. getFrames lists and sorts the frame files, then reorders them by play mode so an
 * encoder can read them in playback order. The copy constructors keep the directory and change
 * only the mode or the filter. Equality and hashing use the directory alone, so such variants
 * compare equal.
 */
package by.obtevan.gifstory.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.file.FileExtensionFilter;
import by.obtevan.gifstory.gif.filter.AcvFilter;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Gif implements Serializable {

	private File rootDirectory;

	private File framesDirectory;

	private File animatedGifFile;

	private PlayMode playMode;

	private AcvFilter filter;

	public Gif(File rootDirectory) {
		this(rootDirectory, PlayMode.FORWARD);
	}

	public Gif(File rootDirectory, PlayMode playMode) {
		this.rootDirectory = Preconditions.checkNotNull(rootDirectory, "Root gif must not be null!");
		this.playMode = Preconditions.checkNotNull(playMode, "Play mode must not be null!");
		this.framesDirectory = new File(rootDirectory, "jpg");
		this.animatedGifFile = new File(rootDirectory, "animated.gif");
	}

	public Gif(Gif gif, PlayMode playMode) {
		// The root directory and the filter are carried over. A null play mode falls back to FORWARD.
		this(Preconditions.checkNotNull(gif, "Gif must not be null!").rootDirectory, playMode == null ? PlayMode.FORWARD : playMode);
		this.filter = gif.filter;
	}

	/**
	 * Keeps the source's play mode and replaces its filter; passing null gives an unfiltered copy.
	 */
	public Gif(Gif gif, AcvFilter filter) {
		this(gif, gif.getPlayMode());
		this.filter = filter;
	}

	public PlayMode getPlayMode() {
		return playMode;
	}

	public AcvFilter getFilter() {
		return filter;
	}

	public boolean isFiltered() {
		return filter != null;
	}

	public File getRootDirectory() {
		return rootDirectory;
	}

	public File getAnimatedGifFile() {
		return animatedGifFile;
	}

	public File getFirstFrameFile() {
		return new File(framesDirectory, formatFileName(0, FileExtensionFilter.Extension.JPG));
	}

	/**
	 * BACKWARD reverses the sorted list. PING_PONG caps it at 30 files and appends a reversed
	 * copy: a, b, c plays as a, b, c, c, b, a, and 40 frames become the first 30 followed by those
	 * 30 reversed, 60 in all.
	 */
	public List<File> getFrames() {
		List<File> files = getFrames(framesDirectory);
		if (PlayMode.BACKWARD.equals(playMode)) {
			Collections.reverse(files);
		} else if (PlayMode.PING_PONG.equals(playMode)) {
			int pingPongFilesSize = 30;
			if (files.size() > pingPongFilesSize) {
				files = files.subList(0, pingPongFilesSize);
			}
			List<File> reversedFiles = Lists.newArrayList(files);
			Collections.reverse(reversedFiles);
			files.addAll(reversedFiles);
		}
		return files;
	}

	public Bitmap getFirstFrame() {
		String filePath = getFirstFrameFile().getAbsolutePath();
		return BitmapFactory.decodeFile(filePath);
	}

	public File newJpgFrameFile(int index) {
		return new File(framesDirectory, formatFileName(index, FileExtensionFilter.Extension.JPG));
	}

	/**
	 * The three-digit zero padding keeps name order equal to index order: index 7 with JPG gives
	 * "007.jpg". This holds only up to index 999, because larger indexes get more digits.
	 */
	public static String formatFileName(int index, FileExtensionFilter.Extension extension) {
		return String.format("%03d.%s", index, extension.name().toLowerCase());
	}

	public static List<File> getFrames(File framesDirectory) {
		return getFrames(framesDirectory, FileExtensionFilter.Extension.JPG);
	}

	/**
	 * listFiles returns null when the directory is missing or unreadable, and that becomes an
	 * empty list. File ordering compares the paths, so the padded names sort by index.
	 */
	private static List<File> getFrames(File framesDirectory, FileExtensionFilter.Extension extension) {
		File[] files = framesDirectory.listFiles(new FileExtensionFilter(extension));
		List<File> filesList = files == null ? Lists.<File>newArrayList() : Lists.newArrayList(files);
		Collections.sort(filesList);
		return filesList;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || GifstoryUtils.getClazz(this) != o.getClass()) return false;

		Gif gif = (Gif) o;
		return rootDirectory.equals(gif.rootDirectory);
	}

	@Override
	public int hashCode() {
		return rootDirectory.hashCode();
	}

	public enum PlayMode {
		FORWARD(R.string.gif_mode_forward, R.drawable.ic_gif_mode_forward),
		PING_PONG(R.string.gif_mode_pingpong, R.drawable.ic_gif_mode_pingpong),
		BACKWARD(R.string.gif_mode_backward, R.drawable.ic_gif_mode_backward);

		private int nameStringId;
		private int iconId;

		PlayMode(int nameStringId, int iconId) {
			this.nameStringId = nameStringId;
			this.iconId = iconId;
		}

		/**
		 * Cycles in declaration order: FORWARD, then PING_PONG, then BACKWARD, then back to
		 * FORWARD.
		 */
		public PlayMode nextMode() {
			int nextMode = ordinal() == values().length - 1 ? 0 : ordinal() + 1;
			return values()[nextMode];
		}

		public int getNameStringId() {
			return nameStringId;
		}

		public int getIconId() {
			return iconId;
		}

	}

}
