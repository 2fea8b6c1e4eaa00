/*
 * Runs the native gifsicle library with command-line style arguments: make merges a directory's
 * GIF frames into one endlessly looping animated GIF, and explode splits an animated GIF into
 * per-frame files in a directory. Each builds an argument list, converts it to an array and runs
 * it under a class-wide lock, so native runs never overlap, even across instances.
 */
package by.obtevan.gifstory.gif;

import by.obtevan.gifstory.file.FileExtensionFilter;
import by.obtevan.gifstory.file.FilePathFunction;

import com.danikula.android.garden.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;

public class Gifsicle {

    static {
        // Runs once when the class is first used; the native execute method has no implementation
        // until this library is loaded.
        System.loadLibrary("gifsicle");
    }

    public static final int LOW_COLORS = 128;
    public static final int MAX_COLORS = 256;

    private static final FileFilter GIF_FILE_FILTER = new FileExtensionFilter(FileExtensionFilter.Extension.GIF);

    private static final FilePathFunction FILE_PATH_FUNCTION = new FilePathFunction();

    public void make(File framesDirectory, File target, int frameDelay) {
        checkNotNull(target, "Target attach must be not null!");

        List<String> params = newArrayList();

        params.add("gifsicle");

        params.add("--merge");
        // Integer division by ten, so a frameDelay of 205 gives --delay=20 and anything below 10
        // gives --delay=0; gifsicle reads this value in hundredths of a second.
        params.add("--delay=" + (frameDelay / 10));
        params.add("--loop=0");
        params.addAll(getFilesPath(framesDirectory));

        params.add("--output");
        params.add(target.getAbsolutePath());

        executeWithArgs(params);
    }

    public void explode(File animatedGif, File toDirectory) throws IOException {
        checkNotNull(animatedGif, "Source attach must be not null!");
        checkNotNull(toDirectory, "Target directory must be not null!");

        // Emptied first so that the listing after the run sees only files this call produced.
        Files.cleanDirectory(toDirectory);

        List<String> params = newArrayList();

        params.add("gifsicle");
        params.add("--explode");
        params.add(animatedGif.getAbsolutePath());

        params.add("--output");
        params.add(toDirectory.getAbsolutePath() + "/" + animatedGif.getName());

        executeWithArgs(params);

        // Success is judged only by whether the run left any files here; listFiles gives null if
        // the path is not a readable directory.
        File[] frames = toDirectory.listFiles();

        if (frames == null || frames.length == 0) {
            throw new IOException("Animated gif is not exploded!");
        }
    }

    private List<String> getFilesPath(File framesDirectory) {
        File[] frameFiles = framesDirectory.listFiles(FileExtensionFilter.gif());

        List<File> list;

        if (frameFiles == null) {
            list = newArrayList();
        } else {
            list = newArrayList(frameFiles);
        }

        // File ordering compares path names as strings, so frame10.gif sorts before frame2.gif,
        // and frame order in the output follows this string order.
        Collections.sort(list);

        Iterable<String> pathIterable = transform(list, FILE_PATH_FUNCTION);

        return newArrayList(pathIterable);
    }

    private void executeWithArgs(String args) {
        executeWithArgs(args.split(" "));
    }

    private void executeWithArgs(String[] args) {
        synchronized (Gifsicle.class) {
            execute(args);
        }
    }

    private void executeWithArgs(List<String> argsList) {
        String[] argsArray = new String[argsList.size()];
        argsList.toArray(argsArray);
        executeWithArgs(argsArray);
    }

    private native int execute(String[] args);
}
