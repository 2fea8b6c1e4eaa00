/*
 * Downloads GIFs by url into a cache directory and splits each into frame files, one url per
 * downloadGifs call. submit records a url as SUBMITTED in an insertion-ordered map and asks the
 * messenger to run downloadGifs. That method takes the newest SUBMITTED url, streams it to a temp
 * file and splits it into a temp directory, then renames that directory into place. When a run
 * ends, another downloadGifs is scheduled a second later if any SUBMITTED url remains. Frames live
 * in a directory named by a SHA-256 hash of the url, searched in the external cache, then the
 * internal cache. Listeners receive progress, completion and errors through a Handler.
 */
package by.obtevan.gifstory.gif;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.file.FileHelper;
import by.obtevan.gifstory.transport.Messenger;
import by.obtevan.gifstory.utils.MemorySize;
import by.obtevan.gifstory.utils.Time;

import com.danikula.android.garden.io.Files;
import com.danikula.android.garden.io.IoUtils.CancelCondition;
import com.danikula.android.garden.io.IoUtils.PeriodProgressListener;
import com.google.api.client.util.Maps;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static by.obtevan.gifstory.file.FileHelper.isExternalStorageAvailable;
import static by.obtevan.gifstory.gif.GifDecoder.split;
import static com.danikula.android.garden.io.IoUtils.closeSilently;
import static com.danikula.android.garden.io.IoUtils.copy;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class Downloader {

    private static final String GIF_CACHE_DIR_NAME = "gif";
    /**
     * Progress is split into 80% download and 20% splitting. Reported percents therefore run 0–80
     * while bytes arrive and 80–100 while frames are written.
     */
    private static final float SPLITTING_STEP = 0.2f;
    private static final float DOWNLOADING_STEP = 0.8f;

    /**
     * Insertion order is submission order, and getLastSubmittedGif reverses it to take the newest
     * first. Entries are removed only when a url is resubmitted, so a finished url keeps its final
     * state here.
     */
    private Map<String, Status> downloadings = Collections.synchronizedMap(Maps.<String, Status>newLinkedHashMap());
    /**
     * Listeners are read only inside runnables posted to uiHandler.
     */
    private List<OnDownloadListener> listeners = Lists.newArrayList();
    /**
     * Sorted frame lists keyed by url. Entries are only ever added, so a url's list stays as it
     * was first read.
     */
    private Map<String, List<File>> framesCache = Maps.newHashMap();
    private File externalCache;
    private File internalCache;
    private Handler uiHandler;
    private Messenger messenger;

    public Downloader(Context context) {
        checkNotNull(context, "Context must not be null!");

        externalCache = FileHelper.newExternalCacheSubDirectory(context, GIF_CACHE_DIR_NAME);
        internalCache = FileHelper.newInternalCacheSubDirectory(context, GIF_CACHE_DIR_NAME);
        // The no-argument Handler binds to the constructing thread's Looper. That thread therefore
        // needs a Looper, and it is where all listener callbacks run.
        uiHandler = new Handler();
        messenger = AppService.getMessenger(context);
    }

    public void addListener(OnDownloadListener listener) {
        checkNotNull(listener, "Listener must not be null!");
        listeners.add(listener);
    }

    public void removeListener(OnDownloadListener listener) {
        checkNotNull(listener, "Listener must not be null!");
        listeners.remove(listener);
    }

    public boolean isDownloaded(String url) {
        boolean isDownloaded = false;

        if (!TextUtils.isEmpty(url)) {
            String framesDirectory = getGifDirectoryFromUrl(url);
            // Checks both caches, because the storage state may have changed since the gif was
            // downloaded.
            isDownloaded = isDirectoryNotEmpty(new File(externalCache, framesDirectory)) || isDirectoryNotEmpty(new File(internalCache, framesDirectory));
        }

        return isDownloaded;
    }

    public File getFramesDirectory(String url) {
        String framesDirectory = getGifDirectoryFromUrl(url);
        File externalStorageFramesDirectory = new File(externalCache, framesDirectory);
        if (isDirectoryNotEmpty(externalStorageFramesDirectory)) {
            return externalStorageFramesDirectory;
        }

        File internalStorageFramesDirectory = new File(internalCache, framesDirectory);
        if (isDirectoryNotEmpty(internalStorageFramesDirectory)) {
            return internalStorageFramesDirectory;
        }

        String error = String.format("Gif with url %s is not downloaded! Use method isDownloaded() to check is gif is downloaded.", url);
        throw new IllegalArgumentException(error);
    }

    /**
     * Throws IllegalArgumentException, via getFramesDirectory, for a url that is not downloaded.
     */
    public List<File> getFrames(String url) {
        List<File> frames;
        if (framesCache.containsKey(url)) {
            frames = framesCache.get(url);
        } else {
            File framesDirectory = getFramesDirectory(url);
            frames = Lists.newArrayList(framesDirectory.listFiles());
            // File's natural order compares paths lexicographically, so frames come back sorted by
            // file name.
            Collections.sort(frames);
            framesCache.put(url, frames);
        }
        return frames;
    }

    private String getGifDirectoryFromUrl(String url) {
        checkNotNull(url, "Url must not be null!");
        // Named by a hash of the whole url, so two gifs whose urls end in the same file name get
        // directories of their own.
        return "/" + Hashing.sha256().hashString(url, Charsets.UTF_8);
    }

    private boolean isDirectoryNotEmpty(File directory) {
        return directory.exists() && directory.isDirectory() && directory.list().length != 0;
    }

    public void submit(String url) {
        // Does nothing for a url that is already downloaded or running. A url in SUBMITTED, ERROR
        // or CANCELED state gets a fresh SUBMITTED status, and so does a DONE url whose frames
        // have since disappeared.
        if (!isDownloaded(url) && !isHasStatus(url, State.RUN)) {
            if (isHasStatus(url, State.SUBMITTED)) {
                // Removing before put moves the url to the end of the LinkedHashMap. A plain put
                // on an existing key keeps its old slot, and getLastSubmittedGif would not pick it
                // first.
                downloadings.remove(url);
            }
            downloadings.put(url, new Status());
            Log.d(GifstoryApplication.LOG_TAG, "Submit gif " + url);
            messenger.downloadGifs();
        }
    }

    public void downloadGifs() throws IOException {
        // Handles at most one gif per call; submitNextDownloading arranges the next call.
        Optional<String> submitted = getLastSubmittedGif();
        if (submitted.isPresent()) {
            String url = submitted.get();
            // Marking RUN first stops submit from requeueing this url and stops later calls from
            // picking it again.
            updateStatus(url, State.RUN);
            Log.d(GifstoryApplication.LOG_TAG, "Start downloading gif " + url);

            File cacheDirectory = getAvailableCacheDirectory();
            String framesDirectoryName = getGifDirectoryFromUrl(url);
            // All four names come from the url hash: <hash>.gif, <hash>.tmp, the frames directory
            // <hash>, and <hash>_tempDir, all in the cache chosen now.
            File gifFile = new File(cacheDirectory, framesDirectoryName + ".gif");
            File tempGifFile = new File(cacheDirectory, framesDirectoryName + ".tmp");
            // Creates the cache directory itself, which the temp files need.
            tempGifFile.getParentFile().mkdirs();
            File framesDirectory = new File(cacheDirectory, framesDirectoryName);
            File tempFramesDirectory = new File(cacheDirectory, framesDirectoryName + "_tempDir");

            HttpURLConnection connection = null;
            InputStream is = null;
            OutputStream tempGifStream = null;
            try {
                Analytics.startTrackGifDownloadTime();
                // Starts from an empty temp directory, so leftovers from an earlier failed run
                // don't mix with the new frames.
                createEmptyDirectory(tempFramesDirectory);
                connection = (HttpURLConnection) new URL(url).openConnection();
                int contentLength = connection.getContentLength();
                // getContentLength is -1 when the server sends no length, which progress reporting
                // turns into 0 percent.
                downloadings.get(url).totalBytes = contentLength;

                is = connection.getInputStream();
                tempGifStream = new FileOutputStream(tempGifFile);

                PeriodProgressListener progressListener = new OnDownloadingProgressListener(url);
                // Progress arrives through OnDownloadingProgressListener. The cancel condition
                // reads the state that cancel(url) sets.
                copy(is, tempGifStream, progressListener, new DownloadingCancelCondition(url));

                // The bytes get the .gif name only after the whole copy finishes.
                tempGifFile.renameTo(gifFile);

                OnFrameProcessingListener splittingProgressListener = new OnGifFrameProcessingListener(url);
                // Frames are written to the temp directory first. The old frames directory is
                // deleted and replaced only once splitting completes, so isDownloaded never sees a
                // partly split gif.
                split(gifFile, tempFramesDirectory, 80, splittingProgressListener);
                Files.delete(framesDirectory);
                tempFramesDirectory.renameTo(framesDirectory);

                updateStatus(url, State.DONE);
                notifyGifDownloaded(url, framesDirectory);

                Analytics.trackGifDownloaded();

            } catch (IOException e) {
                // A canceled url keeps its CANCELED state and is not counted as a failure.
                // Listeners get onErrorDownloading either way, and the exception is rethrown.
                if (!isDownloadingCanceled(url)) {
                    updateStatus(url, State.ERROR);
                    Analytics.trackGifsFailedToDownload();
                }
                notifyErrorDownloading(url, e);
                throw e;

            } finally {
                // Cleanup runs on success and on failure. Only the frames directory is kept, so
                // even a finished .gif file is deleted. After a successful rename,
                // tempFramesDirectory no longer exists.
                if (connection != null) {
                    connection.disconnect();
                }
                closeSilently(is);
                closeSilently(tempGifStream);
                Files.delete(tempGifFile);
                Files.delete(gifFile);
                Files.delete(tempFramesDirectory);

                Analytics.endTrackGifDownloadTime();

                // Also runs after an error, so one failed url does not stop the rest of the queue.
                submitNextDownloading();
            }
        }
    }

    private void createEmptyDirectory(File directory) throws IOException {
        Files.createDirectory(directory);
        Files.cleanDirectory(directory);
    }

    private void updateStatus(String url, State state) {
        // Throws NullPointerException for a url that was never submitted.
        downloadings.get(url).state = state;
    }

    public void cancel(String url) {
        // Only marks the state. A running copy sees it through the cancel condition, and a
        // SUBMITTED url is no longer picked because only SUBMITTED urls are.
        checkArgument(downloadings.containsKey(url), "There is no submitted gif with url " + url);
        updateStatus(url, State.CANCELED);
    }

    public boolean isDownloadingCanceled(String url) {
        return isHasStatus(url, State.CANCELED);
    }

    /**
     * Returns a path that may not exist yet, resolved against the cache chosen right now.
     */
    public File getDownloadingDir(String url) {
        return new File(getAvailableCacheDirectory(), getGifDirectoryFromUrl(url));
    }

    public boolean isDownloading(String url) {
        return isHasStatus(url, State.RUN, State.SUBMITTED);
    }

    /**
     * Newest first: if a, b and c are submitted in that order and all are still SUBMITTED, c
     * downloads first.
     */
    private Optional<String> getLastSubmittedGif() {
        // The keys are copied before reversing, so the map's own order is untouched.
        List<String> urls = Lists.newArrayList(downloadings.keySet());
        Collections.reverse(urls);
        for (String url : urls) {
            Status status = downloadings.get(url);
            // Null when submit removed the url to put it back at the end in the meantime.
            if (status != null && status.state.equals(State.SUBMITTED)) {
                return Optional.of(url);
            }
        }

        return Optional.absent();
    }

    /**
     * Returns true if the url's state is any of the given ones, and false for an unknown url.
     */
    private boolean isHasStatus(String url, State... statuses) {
        boolean isHasStatus = false;

        if (downloadings.containsKey(url)) {
            Status status = downloadings.get(url);
            for (State st : statuses) {
                if (st.equals(status.state)) {
                    isHasStatus = true;
                    break;
                }
            }
        }

        return isHasStatus;
    }

    private File getAvailableCacheDirectory() {
        // Evaluated on each call, so the choice follows the current storage state.
        return isExternalStorageAvailable() ? externalCache : internalCache;
    }

    private void notifyErrorDownloading(final String url, final IOException e) {
        uiHandler.post(new Runnable() {
            @Override public void run() {
                for (OnDownloadListener listener : listeners) {
                    listener.onErrorDownloading(url, e);
                }
            }
        });
    }

    private void notifyGifDownloaded(final String url, final File framesDirectory) {
        uiHandler.post(new Runnable() {
            @Override public void run() {
                for (OnDownloadListener listener : listeners) {
                    listener.onDownloaded(url, framesDirectory);
                }
            }
        });
    }

    private void submitNextDownloading() {
        // Posts only while some url is still SUBMITTED, with a one-second delay before the next
        // run.
        if (getLastSubmittedGif().isPresent()) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messenger.downloadGifs();
                }
            }, Time.SECOND.millis());
        }
    }

    private void onDownloadingGifProgress(final String url, final int bytesCopied) {
        // The status is read on the downloading thread; its totalBytes was set before the copy
        // started.
        final Status status = downloadings.get(url);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnDownloadListener listener : listeners) {
                    // Integer division before scaling: 512000 of 1024000 bytes gives 50, times 0.8
                    // = 40%. An unknown (-1) or zero length gives 0.
                    int percents = status.totalBytes > 0 ? (int) (bytesCopied * 100L / status.totalBytes * DOWNLOADING_STEP) : 0;
                    listener.onProgress(url, percents);
                }
            }
        });
    }

    private void onSplittingGifProgress(final String url, final int currentFrame, final int totalCount) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnDownloadListener listener : listeners) {
                    // Frame 3 of 10 gives 3*100/10 = 30, times 0.2 = 6, plus 80 = 86. The last
                    // frame, 10 of 10, reaches 100.
                    int percents = (int) (currentFrame * 100 / totalCount * SPLITTING_STEP);
                    percents += (int) (100 * DOWNLOADING_STEP);
                    listener.onProgress(url, percents);
                }
            }
        });
    }

    /**
     * A url moves from SUBMITTED to RUN, then to DONE or ERROR. cancel can set CANCELED from any
     * state.
     */
    private enum State {
        SUBMITTED, RUN, CANCELED, ERROR, DONE
    }

    private final class DownloadingCancelCondition implements CancelCondition {

        private String gifUrl;

        private DownloadingCancelCondition(String gifUrl) {
            this.gifUrl = gifUrl;
        }

        @Override
        public boolean isCanceled() {
            return isDownloadingCanceled(gifUrl);
        }
    }

    private final class OnGifFrameProcessingListener implements OnFrameProcessingListener {

        private String url;

        private OnGifFrameProcessingListener(String url) {
            this.url = url;
        }

        @Override
        public void onFrameProcessed(int currentFrame, int totalFrames) {
            onSplittingGifProgress(url, currentFrame, totalFrames);
        }
    }

    private final class OnDownloadingProgressListener extends PeriodProgressListener {

        private String url;

        private OnDownloadingProgressListener(String url) {
            // A 64 KB period for PeriodProgressListener, so progress is reported per period of
            // copied bytes rather than per read.
            super(MemorySize.KILOBYTE.bytes(64));
            this.url = url;
        }

        @Override
        public void onPeriodProgress(long bytesCopied) {
            onDownloadingGifProgress(url, (int) bytesCopied);
        }
    }

    private static final class Status {
        /**
         * A new status starts as SUBMITTED. totalBytes stays 0 until downloadGifs reads the
         * content length.
         */
        private State state = State.SUBMITTED;
        private int totalBytes;
    }

    /**
     * Callbacks run on uiHandler's thread; percents range from 0 to 100.
     */
    public interface OnDownloadListener {
        void onProgress(String url, int percents);
        void onDownloaded(String url, File framesDirectory);
        void onErrorDownloading(String url, IOException e);
    }

}
