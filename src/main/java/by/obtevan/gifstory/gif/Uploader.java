/*
 * Runs gif uploads end to end and reports them to registered listeners. uploadGif registers an
 * Uploading in the shared task list, builds the animated GIF with Gifflen if none exists, uploads
 * it through WebClient, then posts the caption, optionally saves to the gallery and moves the
 * temporary frames directory to the downloader's directory for the new photo. Progress, errors and
 * list changes reach listeners through a Handler. cancelUploading flips a task's state, which the
 * running work reads through a cancel condition; tasks are matched by their Gif, not by identity.
 */
package by.obtevan.gifstory.gif;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.PhotoResponse;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.danikula.android.garden.io.Files;
import com.danikula.android.garden.io.IoUtils.CancelCondition;
import com.danikula.android.garden.io.IoUtils.PeriodProgressListener;
import com.danikula.android.garden.io.IoUtils.ProgressListener;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import static by.obtevan.gifstory.gif.Uploading.State.CANCELED;
import static by.obtevan.gifstory.gif.Uploading.State.ERROR;
import static by.obtevan.gifstory.gif.Uploading.State.RUNNING;
import static by.obtevan.gifstory.utils.MemorySize.KILOBYTE;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.tryFind;

public class Uploader {

    private static final NotCanceledTasksFilter NOT_CANCELED_TASKS_FILTER = new NotCanceledTasksFilter();

    /**
     * Each submitted Uploading stays here until a successful upload removes it or a resubmission
     * replaces an errored one; canceled entries remain but getTasks hides them. Iterating this
     * synchronized list needs an explicit lock on it.
     */
    private final List<Uploading> tasks = Collections.synchronizedList(Lists.<Uploading>newArrayList());
    /**
     * Read through a copy in each notify method, so a listener may add or remove listeners during
     * a callback without disturbing the loop.
     */
    private final List<OnUploadingListener> onUploadingListeners = Collections.synchronizedList(Lists.<OnUploadingListener>newArrayList());

    private final WebClient webClient;
    private final Downloader downloader;
    private final Settings settings;
    private final Context appContext;
    private final Handler uiHandler;

    public Uploader(Context context) {
        checkNotNull(context, "Context must not be null!");
        webClient = AppService.getWebClient(context);
        downloader = AppService.getDownloader(context);
        settings = AppService.getSettings(context);
        appContext = context.getApplicationContext();
        // A no-argument Handler binds to the Looper of the thread running this constructor, so it
        // must be built on a thread that has one, and every listener callback runs on that thread.
        uiHandler = new Handler();
    }

    /**
     * Blocks the caller for the whole conversion and upload. Throws IllegalStateException if the
     * same Gif has a task not in error state, and GifException on I/O or transport failure; an
     * unsuccessful response is returned with the task set to error.
     */
    public PhotoResponse uploadGif(Uploading uploading) throws GifException {
        checkNotNull(uploading, "Uploading must not be null!");

        Gif gif = uploading.getGif();

        File tmpDirectory = createSavedFramesDir(gif);

        checkIsGifSubmitted(gif);

        PhotoResponse response;

        try {
            Analytics.startTrackGifUploadTime();

            // Set before the task joins the list, so listeners never see the new entry as pending.
            uploading.state = RUNNING;

            tasks.add(uploading);
            notifyListenersUploadingListsChanged();

            File animatedGif = gif.getAnimatedGifFile();
            CancelCondition canceler = new UploadingToServerCancelCondition(uploading);
            boolean isAnimatedGifExist = gif.getAnimatedGifFile().exists();

            // An animated file that already exists is uploaded as is, skipping conversion and its
            // half of the progress.
            if (!isAnimatedGifExist) {
                OnFrameProcessingListener listener = new OnGifConvertingListener(gif);
                // Converts with 128 colors, reporting per-frame progress into the first half and
                // checking the same cancel condition as the upload.
                Gifflen.makeAnimatedGif(gif.getFrames(), animatedGif, gif.getFilter(), tmpDirectory, Gifsicle.LOW_COLORS, listener, canceler);
            }

            ProgressListener progressListener = new UploadingToServerProgress(gif, animatedGif.length());
            response = webClient.uploadPhoto(animatedGif, uploading.getCaption(), progressListener, canceler);

            if (response.isSuccessful()) {
                Photo photo = response.getPhoto();

                if (!TextUtils.isEmpty(uploading.getCaption())) {
                    webClient.postComment(photo.getId(), uploading.getCaption());
                }

                if (settings.isSaveInGallery()) {
                    long photoId = photo.getId();
                    GifstoryUtils.saveGifInGallery(appContext, animatedGif, photoId);
                }

                File downloadingDir = downloader.getDownloadingDir(response.getPhoto().getPhotoUrl());

                // The temporary directory lives inside the root directory deleted next, so it must
                // be moved out first; the rename result is not checked, and if it fails the
                // directory is deleted with the root.
                tmpDirectory.renameTo(downloadingDir);
                Files.delete(gif.getRootDirectory());
                // Forces 100 percent: 100/100 gives 50, plus 50 for the second half.
                publishProgress(gif, 100, 100, false);

                tasks.remove(findUploading(gif).get());
                notifyListenersUploadingListsChanged();
                Dialogs.showCrouton(appContext.getString(R.string.uploading_uploaded), false);

                Analytics.trackGifsUploaded();
            } else {
                // The response is still returned to the caller; only the task state changes to
                // error.
                publishErrorState(gif);
            }
        } catch (IOException e) {
            Analytics.trackGifsFailedToUpload();
            publishErrorState(gif);
            throw new GifException("Error uploading gif", e);
        } catch (TransportException e) {
            Analytics.trackGifsFailedToUpload();
            publishErrorState(gif);
            throw new GifException("Error uploading gif", e);
        } finally {
            try {
                // Runs on every path; after a successful rename nothing is left at this path. A
                // failure here is only logged, so it cannot replace the result or the exception
                // already in flight.
                Files.delete(tmpDirectory);
            } catch (IOException ignored) {
                Log.e(GifstoryApplication.LOG_TAG, "Error deleting directory " + tmpDirectory, ignored);
            }
            Analytics.endTrackGifUploadTime();
        }

        return response;
    }

    private File createSavedFramesDir(Gif gif) throws GifException {
        File savedFramesDir = new File(gif.getRootDirectory(), "tmp");

        try {
            Files.createDirectory(savedFramesDir);
            // Cleaning after creating leaves the directory empty whether or not it already
            // existed.
            Files.cleanDirectory(savedFramesDir);
            return savedFramesDir;
        } catch (IOException e) {
            throw new GifException("Error creating directory " + savedFramesDir, e);
        }
    }

    /**
     * Matches by Gif, so any Uploading for the same Gif cancels the stored one; throws
     * IllegalArgumentException if none is there. The entry stays in the list.
     */
    public void cancelUploading(Uploading uploadingToCancel) {
        checkNotNull(uploadingToCancel, "Uploading must be not null!");
        Optional<Uploading> optionalUploading = findUploading(uploadingToCancel.getGif());
        checkArgument(optionalUploading.isPresent(), "Gif is not uploading now!");
        Uploading uploading = optionalUploading.get();
        uploading.state = CANCELED;
        notifyListenersUploadingListsChanged();
    }

    public void cancelAllUploadings() {
        // Holding the list's lock is required to iterate a synchronized list; cancelUploading's
        // own lookup reenters the same lock.
        synchronized (tasks) {
            for (Uploading task : tasks) {
                cancelUploading(task);
            }
        }
    }

    private void checkIsGifSubmitted(Gif gif) {
        Optional<Uploading> uploading = findUploading(gif);
        if (uploading.isPresent()) {
            Uploading existingUploading = uploading.get();
            // Only an errored task is dropped to allow a retry; a pending, running or canceled
            // entry for the same Gif blocks resubmission.
            if (!existingUploading.isErrorState()) {
                throw new IllegalStateException("Gif is uploading now!");
            } else {
                tasks.remove(existingUploading);
            }
        }
    }

    public void addOnUploadingListener(OnUploadingListener listener) {
        onUploadingListeners.add(checkNotNull(listener));
    }

    public void removeOnUploadingListener(OnUploadingListener listener) {
        onUploadingListeners.remove(checkNotNull(listener));
    }

    public List<Uploading> getTasks() {
        Iterable<Uploading> notCanceledTasks = filter(tasks, NOT_CANCELED_TASKS_FILTER);
        return Collections.unmodifiableList(Lists.newArrayList(notCanceledTasks));
    }

    // converting frames fills the first half of the progress, uploading to server the second one
    private void publishProgress(Gif gif, long current, long total, boolean isFirstHalf) {
        Optional<Uploading> uploadingOptional = findUploading(gif);
        if (uploadingOptional.isPresent()) {
            // For example 3 of 6 frames converted gives ratio 0.5, so 100 * 0.5 / 2 = 25 percent;
            // 512000 of 1024000 bytes uploaded gives 25 plus 50, so 75 percent. Total must be
            // positive for a result in that range.
            float ratio = (float)current / total;
            int percents = (int) (100 * ratio / 2);
            percents += isFirstHalf ? 0 : 50;

            Uploading uploading = uploadingOptional.get();
            uploading.progressPercents = percents;
            notifyListenersOnProgress(uploading);
        }
    }

    private void publishErrorState(Gif gif) {
        Optional<Uploading> uploadingOptional = findUploading(gif);
        if (uploadingOptional.isPresent()) {
            Uploading uploading = uploadingOptional.get();
            uploading.state = ERROR;
            uploading.progressPercents = 0;
            notifyListenersOnError(uploading);
        }
    }

    private List<OnUploadingListener> newListenersCopy() {
        return Lists.newArrayList(onUploadingListeners);
    }

    private void notifyListenersUploadingListsChanged() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Tasks are read when the runnable runs on the handler thread, not when it is
                // posted, so listeners get the list as it is at delivery time.
                List<Uploading> actualUploadings = getTasks();
                for (OnUploadingListener listener : newListenersCopy()) {
                    listener.onUploadingListsChanged(actualUploadings);
                }
            }
        });
    }

    private void notifyListenersOnProgress(final Uploading uploading) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnUploadingListener listener : newListenersCopy()) {
                    listener.onProgress(uploading);
                }
            }
        });
    }

    private void notifyListenersOnError(final Uploading uploading) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnUploadingListener listener : newListenersCopy()) {
                    listener.onError(uploading);
                }
            }
        });
    }

    /**
     * Returns the first task whose Gif equals the given one, so matching relies on Gif.equals.
     */
    private Optional<Uploading> findUploading(Gif gif) {
        return tryFind(tasks, new UploadingFinder(gif));
    }

    public interface OnUploadingListener {

        void onProgress(Uploading uploading);

        void onUploadingListsChanged(List<Uploading> uploadings);

        void onError(Uploading uploading);
    }

    private class OnGifConvertingListener implements OnFrameProcessingListener {

        private final Gif gif;

        private OnGifConvertingListener(Gif gif) {
            this.gif = gif;
        }

        @Override
        public void onFrameProcessed(int convertedFramesCount, int totalFramesCount) {
            publishProgress(gif, convertedFramesCount, totalFramesCount, true);
        }
    }

    private class UploadingToServerProgress extends PeriodProgressListener {

        private final Gif gif;
        private final long totalBytes;

        public UploadingToServerProgress(Gif gif, long totalBytes) {
            super(KILOBYTE.bytes(50));
            this.gif = gif;
            this.totalBytes = totalBytes;
        }

        @Override
        public void onPeriodProgress(long progress) {
            publishProgress(gif, progress, totalBytes, false);
        }
    }

    private final class UploadingToServerCancelCondition implements CancelCondition {

        private final Uploading uploading;

        public UploadingToServerCancelCondition(Uploading uploading) {
            this.uploading = uploading;
        }

        @Override
        public boolean isCanceled() {
            // Reads the volatile state on each check, so a cancel set from another thread is seen
            // by the conversion and upload holding this condition.
            return uploading.isCanceled();
        }
    }

    private static final class UploadingFinder implements Predicate<Uploading> {

        private final Gif gif;

        public UploadingFinder(Gif gif) {
            this.gif = gif;
        }

        @Override
        public boolean apply(Uploading uploading) {
            return gif.equals(uploading.getGif());
        }
    }

    private static final class NotCanceledTasksFilter implements Predicate<Uploading> {

        @Override
        public boolean apply(Uploading uploading) {
            return !uploading.isCanceled();
        }
    }
}
