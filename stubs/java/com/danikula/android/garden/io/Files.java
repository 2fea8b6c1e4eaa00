// Replacement for the android-garden library (not served): directory and recursive delete helpers.
package com.danikula.android.garden.io;

import java.io.File;
import java.io.IOException;

public final class Files {

    private Files() {
    }

    public static void createDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create directory " + directory);
        }
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself.
     */
    public static void cleanDirectory(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Deletes a file, or a directory with its contents. A missing file is not an error.
     */
    public static void delete(File file) throws IOException {
        if (file.isDirectory()) {
            cleanDirectory(file);
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("Can't delete " + file);
        }
    }
}
