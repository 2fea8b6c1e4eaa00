/*
 * Accepts files whose extension, the text after the last dot, equals a configured extension,
 * ignoring case. The configured extension is stored lowercased, and enum constants become "gif",
 * "jpg" or "raw". filterFiles applies this test to the direct entries of one directory.
 */
package by.obtevan.gifstory.file;

import java.io.File;
import java.io.FileFilter;

import static com.google.common.base.Preconditions.checkNotNull;

public class FileExtensionFilter implements FileFilter {

    private String extension;

    public static FileExtensionFilter jpg() {
        return new FileExtensionFilter(Extension.JPG);
    }

    public static FileExtensionFilter gif() {
        return new FileExtensionFilter(Extension.GIF);
    }

    public FileExtensionFilter(String extension) {
        checkNotNull(extension, "Extension must not be null!");
        this.extension = extension.toLowerCase();
    }

    public FileExtensionFilter(Extension extension) {
        checkNotNull(extension, "Extension must not be null!");
        this.extension = extension.name().toLowerCase();
    }

    public File[] filterFiles(File directory) {
        checkNotNull(directory, "Directory must not be null!");
        // Per File.listFiles, this returns null when the path is not a directory or cannot be
        // read.
        return directory.listFiles(this);
    }

    @Override public boolean accept(File file) {
        boolean isAccepted = false;

        String fileName = file.getName();
        int extensionSignPosition = fileName.lastIndexOf('.');
        // Names without a dot are rejected. For "a.B.GIF" the last dot gives "GIF", which is
        // lowercased and matches gif(). A name ending in a dot gives an empty extension.
        if (extensionSignPosition != -1 && extensionSignPosition != fileName.length()) {
            String fileExtension = fileName.substring(extensionSignPosition + 1);
            isAccepted = extension.equals(fileExtension.toLowerCase());
        }

        return isAccepted;
    }

    public enum Extension {
        GIF, JPG, RAW
    }

}
