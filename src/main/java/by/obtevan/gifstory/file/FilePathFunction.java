/*
 * Guava Function that maps a File to its absolute path string.
 */
package by.obtevan.gifstory.file;

import com.google.common.base.Function;

import java.io.File;

public class FilePathFunction implements Function<File, String> {

    @Override public String apply(File file) {
        return file.getAbsolutePath();
    }

}
