/*
 * Configures the shared Universal Image Loader singleton and loads images into ImageViews through
 * it. initImageLoader must run before any load call: it builds the loader configuration with
 * memory and disc caches and default options, and it fills the static userDisplayImageOptions that
 * loadUserAvatar relies on. Cache size and bitmap config are both scaled to the device's per-app
 * memory class, so low-memory devices get a smaller cache and 16-bit bitmaps.
 */
package by.obtevan.gifstory.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.file.FileHelper;

import com.danikula.android.garden.utils.Version;
import com.google.common.base.Preconditions;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class ImageHelper {

	/**
	 * Share of the per-app memory class given to the in-memory image cache, one eighth.
	 */
	private static final float AVAILABLE_MEMORY_PERCENT = 0.125f;
	/**
	 * Memory classes below this value count as small, and on such devices bitmaps are decoded as
	 * RGB_565.
	 */
	private static final int LARGE_MEMORY_CLASS = 48;

	/**
	 * Null until initImageLoader runs; loadUserAvatar passes this field through to the loader as
	 * its options.
	 */
	private static DisplayImageOptions userDisplayImageOptions;

	public static void initImageLoader(Context context) {
		Preconditions.checkNotNull(context, "Context must not be null!");

		ImageLoaderConfiguration configuration = newImageLoaderConfiguration(context);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);

		// Avatars show ic_guest_avatar while loading, for an empty url and on failure, unlike the
		// blank nil drawable in the loader-wide defaults.
		userDisplayImageOptions = newDisplayImageOptions(context, R.drawable.ic_guest_avatar, R.drawable.ic_guest_avatar);
	}

	public static void load(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	public static void loadUserAvatar(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, userDisplayImageOptions);
	}

	/**
	 * When the gif is not valid, no load is started and the ic_no_gif placeholder is set directly.
	 */
	public static void loadPhotoPreview(String url, boolean isValidGif, ImageView imageView) {
		if (isValidGif) {
			load(url, imageView);
		} else {
			imageView.setImageResource(R.drawable.ic_no_gif);
		}
	}

	private static ImageLoaderConfiguration newImageLoaderConfiguration(Context context) {
		return new ImageLoaderConfiguration.Builder(context) //
				.memoryCache(newMemoryCache(context)) //
				.discCache(newDiscCache(context)) //
				.defaultDisplayImageOptions(newDisplayImageOptions(context, R.drawable.nil, R.drawable.nil)) //
				.build();
	}

	private static DiscCacheAware newDiscCache(Context context) {
		File imagesCacheDir = FileHelper.newCacheDirectory(context, "images");
		// Creates the directory before handing it to the cache; mkdirs simply returns false if it
		// already exists.
		imagesCacheDir.mkdirs();

		int discCacheSize = MemorySize.MEGABYTE.bytes(100);
		return new TotalSizeLimitedDiscCache(imagesCacheDir, discCacheSize);
	}

	private static MemoryCacheAware newMemoryCache(Context context) {
		UsingFreqLimitedMemoryCache cache;

		if (Version.hasHoneycomb()) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			int memoryClass = am.getMemoryClass();
			// The cache gets 0.125 of the memory class; a class of 64 gives one eighth of
			// MEGABYTE.bytes(64) for the cache.
			int memoryCacheSize = (int) (MemorySize.MEGABYTE.bytes(memoryClass) * AVAILABLE_MEMORY_PERCENT);
			cache = new UsingFreqLimitedMemoryCache(memoryCacheSize);
		} else {
			// Before Honeycomb the memory class is not read, and the cache size is the fixed
			// MEGABYTE.bytes() value.
			cache = new UsingFreqLimitedMemoryCache(MemorySize.MEGABYTE.bytes());
		}
		return cache;
	}

	/**
	 * The same drawable serves as the loading stub and the empty-uri image, and
	 * resetViewBeforeLoading clears the old image so recycled views never flash stale content.
	 */
	private static DisplayImageOptions newDisplayImageOptions(Context context, int stubImageId, int errorImageId) {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(getBitmapConfig(context))
				.resetViewBeforeLoading(true)
				.showImageForEmptyUri(stubImageId)
				.showImageOnFail(errorImageId)
				.showStubImage(stubImageId)
				.build();
	}

	private static Bitmap.Config getBitmapConfig(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();

		// For example, a memory class of 32 selects RGB_565 at 2 bytes per pixel, while 48 or more
		// selects ARGB_8888 at 4 bytes.
		boolean isLittleMemoryClass = memoryClass < LARGE_MEMORY_CLASS;

		return isLittleMemoryClass ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
	}
}
