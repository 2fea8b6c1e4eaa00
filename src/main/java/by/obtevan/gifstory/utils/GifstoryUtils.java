/*
 * Gathers unrelated static helpers used across the app: clipboard and keyboard access, StrictMode
 * setup, email checks, memory reporting, JSON mapping through a shared Jackson factory, string
 * joining, gallery export, view geometry and compound-button state. The gallery helpers work as a
 * chain: saveGifInGallery names the target with newGalleryGifFile, copies into GIFS_GALLERY and
 * then calls scanMediaFile so the media index picks the file up. getSystemService is the shared
 * generic cast that lets the clipboard code assign the service to either ClipboardManager type.
 * The other methods stand alone and keep no state beyond the static JSON factory and patterns.
 */
package by.obtevan.gifstory.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.file.FileHelper;

import com.danikula.android.garden.io.Files;
import com.danikula.android.garden.utils.Version;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Commonly used utility methods.
 * 
 */
public class GifstoryUtils {

	private static JsonFactory JSON_FACTORY = new JacksonFactory();
	private static final Pattern EMAIL_REGEX = Pattern.compile( //
			"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", //
			Pattern.CASE_INSENSITIVE //
	);

	public static final File GIFS_GALLERY = new File(Environment.getExternalStorageDirectory(),
			"Pictures/My GifStories");

	public static void copyTextToClipboard(Context context, String textToCopy) {
		// Honeycomb and later use android.content.ClipboardManager with ClipData; older versions
		// fall back to the text-only android.text.ClipboardManager, and the generic
		// getSystemService casts to whichever type the local variable declares.
		if (Version.hasHoneycomb()) {
			ClipboardManager clipboard = getSystemService(context, Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text", textToCopy);
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard = getSystemService(context, Context.CLIPBOARD_SERVICE);
			clipboard.setText(textToCopy);
		}
	}

	public static void openKeyboard(EditText editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// SHOW_FORCED keeps the soft keyboard showing until it is hidden explicitly, not just for
		// an implicit show request.
		int forcedInputFlag = InputMethodManager.SHOW_FORCED;
		inputMethodManager.showSoftInput(editText, forcedInputFlag);
	}

	@SuppressLint("NewApi")
	public static void enableStrictModeIfPossible() {
		// StrictMode exists only from Gingerbread; on older versions this method does nothing.
		// Each violation is only logged, never fatal.
		if (Version.hasGingerbread()) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder() //
					.detectDiskReads() //
					.detectDiskWrites() //
					.detectNetwork() //
					.penaltyLog() //
					.build() //
			);
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder() //
					.detectLeakedSqlLiteObjects() //
					.penaltyLog();

			// Detection of leaked Closeable objects is added only on Honeycomb and later, on top
			// of the leaked SQLite object check.
			if (Version.hasHoneycomb()) {
				builder.detectLeakedClosableObjects();
			}

			StrictMode.setVmPolicy(builder.build());
		}
	}

	public static boolean isValidEmail(String email) {
		Matcher matcher = EMAIL_REGEX.matcher(email);
		return matcher.matches();
	}

	public static void dumpMemoryStateToLog(String logMessage) {
		getUsedMemoryRatio(true, logMessage);
	}

	public static double getUsedMemoryRatio() {
		return getUsedMemoryRatio(false, null);
	}

	/**
	 * The ratio is (Java heap in use + native heap allocated) / max heap. For example, 20 MB
	 * total, 5 MB free and 10 MB native with a 64 MB max gives (15 + 10) / 64 ≈ 0.39, logged as
	 * 39%. Nothing caps the value at 1.
	 */
	private static double getUsedMemoryRatio(boolean dumpStateToLog, String logMessage) {
		double heapSize = Runtime.getRuntime().totalMemory();
		double heapRemaining = Runtime.getRuntime().freeMemory();
		double nativeUsage = Debug.getNativeHeapAllocatedSize();
		long maxMemory = Runtime.getRuntime().maxMemory();
		double heapUsage = heapSize - heapRemaining;
		double usedMemoryRatio = (heapUsage + nativeUsage) / maxMemory;

		if (dumpStateToLog) {
			Log.d(GifstoryApplication.LOG_TAG,
					String.format("%s. Memory state: max: %,d, heap: %,d, native usage: %,d, used memory: %,d%%",
							logMessage, maxMemory, (int) heapUsage, (int) nativeUsage, (int) (100 * usedMemoryRatio)));
		}
		return usedMemoryRatio;
	}

	public static <T, V> List<V> convert(Iterable<T> iterable, Function<T, V> converter) {
		Preconditions.checkNotNull(iterable);
		Preconditions.checkNotNull(converter);
		// Iterables.transform returns a lazy view that reapplies the converter on each pass, so
		// copying into an ArrayList runs the converter exactly once per element.
		Iterable<V> transformed = Iterables.transform(iterable, converter);
		return Lists.newArrayList(transformed);
	}

	public static String toJson(Object object) {
		try {
			return JSON_FACTORY.toString(object);
		} catch (IOException e) {
			// Both JSON helpers turn Jackson's checked IOException into an unchecked
			// IllegalArgumentException, so callers need no try block.
			throw new IllegalArgumentException("Error serialize object to string");
		}
	}

	public static <T> T fromJson(String value, Class<T> pojoClass) {
		try {
			return JSON_FACTORY.fromString(value, pojoClass);
		} catch (IOException e) {
			throw new IllegalArgumentException("Error deserialize object from json string");
		}
	}

	/**
	 * Null or empty json gives a new empty list. Otherwise the result is the fixed-size list that
	 * Arrays.asList backs with the parsed array, so adding to it or removing from it throws.
	 */
	public static <T> List<T> listFromJson(String json, Class<? extends T[]> arraysClass) {
		List<T> list = Lists.newArrayList();
		if (!TextUtils.isEmpty(json)) {
			T[] array = fromJson(json, arraysClass);
			list = Arrays.asList(array);
		}
		return list;
	}

	/**
	 * Applies joinFormat only when both parts are non-empty. For example, ("a", "b", "%s, %s")
	 * gives "a, b", ("", "b") gives "b", and two empty parts give "".
	 */
	public static String joinTwoStrings(String first, String second, String joinFormat) {
		String result;
		if (TextUtils.isEmpty(first) && TextUtils.isEmpty(second)) {
			result = "";
		} else if (TextUtils.isEmpty(first)) {
			result = second;
		} else {
			if (TextUtils.isEmpty(second)) {
				result = first;
			} else {
				result = String.format(joinFormat, first, second);
			}
		}
		return result;
	}

	public static File newGalleryGifFile(long gifId) {
		// gifId 42 maps to "gifstory_42.gif" inside GIFS_GALLERY, so the same id always overwrites
		// the same gallery file.
		String targetFileName = String.format("gifstory_%d.gif", gifId);
		return new File(GIFS_GALLERY, targetFileName);
	}

	public static void saveGifInGallery(Context context, File sourceFile, long gifId) {
		// If external storage is unavailable, the method silently does nothing. An I/O failure is
		// logged rather than thrown, so callers cannot tell whether the copy happened.
		if (FileHelper.isExternalStorageAvailable()) {
			File targetFile = newGalleryGifFile(gifId);

			try {
				Files.createDirectory(GIFS_GALLERY);
				com.google.common.io.Files.copy(sourceFile, targetFile);
				// The scan is requested only after the copy finishes, so the media index sees the
				// complete file.
				scanMediaFile(context, targetFile);
			} catch (IOException e) {
				Log.e(GifstoryApplication.LOG_TAG, String.format("Error saving gif %s to gallery %s", sourceFile, targetFile), e);
			}
		}
	}

	public static void scanMediaFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		context.sendBroadcast(intent);
	}

	/**
	 * Adds getTop of the view and of every View parent up to, but not including, ancestor. For
	 * example, a view at top 10 inside a parent at top 30 within ancestor gives 40. Non-View
	 * parents add 0, and if ancestor is never reached the sum runs up to the root.
	 */
	public static int getTopOffset(View view, View ancestor) {
		Preconditions.checkNotNull(view, "View must not be null!");
		Preconditions.checkNotNull(ancestor, "View's ancestor must not be null!");

		int topOffset = 0;
		if (view != ancestor) {
			ViewParent viewParent = view.getParent();

			topOffset = view.getTop();
			while (viewParent != null && viewParent != ancestor) {
				topOffset += viewParent instanceof View ? ((View) viewParent).getTop() : 0;
				viewParent = viewParent.getParent();
			}
		}
		return topOffset;
	}

	public static void setEnabled(boolean enabled, View... views) {
		for (View view : views) {
			view.setEnabled(enabled);
		}
	}

	public static void setCheckedWithoutInvokingCallbacks( //
			CompoundButton compoundButton, boolean isChecked,
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {

		// Detaching the listener stops setChecked from firing it. The listener passed in then
		// replaces whatever was attached before, so callers must pass the button's current
		// listener.
		compoundButton.setOnCheckedChangeListener(null);
		compoundButton.setChecked(isChecked);
		compoundButton.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	public static Class getClazz(Object object) {
		return object.getClass();
	}

	/**
	 * Returns the system service cast to the type expected by the caller.
	 */
	private static <T> T getSystemService(Context context, String serviceName) {
		return (T) context.getSystemService(serviceName);
	}

	/**
	 * Resolves the file of an image picked from the gallery by its content uri. Returns null when
	 * the provider gives no row or no path for it.
	 */
	public static File getGalleryImageFile(Context context, Uri data) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = context.getContentResolver().query(data, filePathColumn, null, null, null);
		if (cursor == null) {
			return null;
		}
		String picturePath = null;
		try {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// getColumnIndex returns -1 when the provider lacks the DATA column, and moveToFirst
			// is false for an empty result; either case leaves picturePath null.
			if (cursor.moveToFirst() && columnIndex != -1) {
				picturePath = cursor.getString(columnIndex);
			}
		} finally {
			// The cursor is closed in finally, so it is released even if reading the row throws.
			cursor.close();
		}

		return picturePath == null ? null : new File(picturePath);
	}
}
