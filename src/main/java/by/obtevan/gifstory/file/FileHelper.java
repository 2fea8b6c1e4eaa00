/*
 * Builds File paths under the app's cache. It uses the external cache when external storage is
 * mounted and the internal cache otherwise. It only builds paths and creates no directories on
 * disk. The two-argument newCacheSubDirectory adds one more level, named after the current time in
 * milliseconds.
 */
package by.obtevan.gifstory.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import static com.google.common.base.Preconditions.checkNotNull;

public class FileHelper {

    public static File newCacheSubDirectory(Context context, String directoryName) {
        checkNotNull(context, "Context must not be null!");
        checkNotNull(directoryName, "Directory name must not be null!");

        // Named by epoch milliseconds, so two calls in the same millisecond return the same path.
        String subdirectoryName = Long.toString(System.currentTimeMillis());
        return newCacheSubDirectory(context, directoryName, subdirectoryName);
    }

    public static File newCacheDirectory(Context context, String directoryName) {
        checkNotNull(context, "Context must not be null!");
        checkNotNull(directoryName, "Directory name must not be null!");

        // Returns cache/directoryName with no further subfolder, under whichever cache the storage
        // state selects.
        return isExternalStorageAvailable() ? newExternalCacheSubDirectory(context, directoryName) : newInternalCacheSubDirectory(context, directoryName);
    }

    public static File newCacheSubDirectory(Context context, String directoryName, String subDirectoryName) {
        checkNotNull(context, "Context must not be null!");

        // Uses the same storage choice as newCacheDirectory, then nests two levels:
        // cache/directoryName/subDirectoryName.
        File cacheDirectory = isExternalStorageAvailable() ? context.getExternalCacheDir() : context.getCacheDir();
        File directory = new File(cacheDirectory, directoryName);
        return new File(directory, subDirectoryName);
    }

    public static File newExternalCacheSubDirectory(Context context, String directoryName) {
        checkNotNull(context, "Context must not be null!");
        return new File(context.getExternalCacheDir(), directoryName);
    }

    public static File newInternalCacheSubDirectory(Context context, String directoryName) {
        checkNotNull(context, "Context must not be null!");
        return new File(context.getCacheDir(), directoryName);
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount makes callers fall back to the internal cache.
     */
    public static boolean isExternalStorageAvailable() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

}
