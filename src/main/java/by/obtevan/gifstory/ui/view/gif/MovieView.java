/*
 * Shows an animated GIF with a play/pause icon and two progress bars, and turns touch input into
 * playback actions. Touches pass through onTouchEvent to a GestureDetector: a confirmed single tap
 * resumes, starts, pauses or downloads depending on the image state and the pause mode, a double
 * tap goes to the registered listeners, and a horizontal drag seeks frames. The inner Controller
 * holds the gif URL and download state and listens to the shared Downloader between onUiResumed
 * and onUiPaused; prepare must be called first, since download refuses an empty URL.
 * refreshStateIcon reads both the image state and the Controller flags, so it is called after
 * changes to either.
 */
package by.obtevan.gifstory.ui.view.gif;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.gif.Downloader;
import by.obtevan.gifstory.gif.Gif;
import by.obtevan.gifstory.gif.filter.AcvFilter;
import by.obtevan.gifstory.utils.ImageHelper;
import by.obtevan.gifstory.utils.NetworkObserver;
import by.obtevan.gifstory.utils.Time;

import com.danikula.android.garden.utils.UiUtils;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class MovieView extends RelativeLayout {
    /**
     * A hash set, so adding the same listener twice still notifies it once per double tap, and the
     * notification order is not fixed.
     */
    private Collection<OnMovieListener> onMovieListeners = Sets.newHashSet();
    private AnimatedImageView imageView;
    private ImageView stateIcon;
    private ProgressBar intermediateProgressBar;
    private ProgressBar progressBar;
    private Controller controller;
    private GestureDetector gestureDetector;
    /**
     * With NONE a tap never pauses and refreshStateIcon never shows an icon, since both need TAP
     * or HOLD.
     */
    private PauseMode pauseMode = PauseMode.NONE;

    public MovieView(Context context) {
        super(context);
        init(null);
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_movie, this);
        imageView = (AnimatedImageView) findViewById(R.id.animatedImageView);
        stateIcon = (ImageView) findViewById(R.id.playPauseImageView);
        intermediateProgressBar = (ProgressBar) findViewById(R.id.intermediateProgressBar);
        progressBar = (ProgressBar) findViewById(R.id.horizontalProgressBar);
        controller = new Controller();
        gestureDetector = new GestureDetector(getContext(), new OnViewGestureListener());
        // Without long press the detector keeps sending onScroll while a finger stays down, which
        // HOLD mode needs for seeking.
        gestureDetector.setIsLongpressEnabled(false);

        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MovieView, 0, 0);
            // A result of 0 means unset, so the layout's own icon size stays.
            int playIconSize = (int) typedArray.getDimension(R.styleable.MovieView_playIconSize, 0);
            typedArray.recycle();
            if (playIconSize != 0) {
                // The cast assumes the icon sits directly in a RelativeLayout; width and height
                // are both set, so the icon stays square.
                LayoutParams layoutParams = (LayoutParams) stateIcon.getLayoutParams();
                layoutParams.width = playIconSize;
                layoutParams.height = playIconSize;
                stateIcon.setLayoutParams(layoutParams);
            }
        }
    }

    public Controller getController() {
        return controller;
    }

    public void addOnPlayListener(OnMovieListener onMovieListener) {
        onMovieListeners.add(Preconditions.checkNotNull(onMovieListener));
    }

    public void setPauseMode(final PauseMode pauseMode) {
        this.pauseMode = Preconditions.checkNotNull(pauseMode, "Pause mode must not be null!");
    }

    /**
     * Both bars are shown or hidden together; hiding also resets the horizontal bar to 0 so the
     * next download starts from empty.
     */
    private void showProgress(boolean isShow) {
        UiUtils.setVisibility(isShow, intermediateProgressBar, progressBar);
        if (!isShow) {
            progressBar.setProgress(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // In HOLD mode any finger movement pauses and lifting or cancelling resumes; this runs
        // before the gesture detector so that onScroll for the same move already sees the image as
        // paused and can seek.
        if (pauseMode == PauseMode.HOLD && action == MotionEvent.ACTION_MOVE) {
            getController().pauseAnimation();
        }
        if (pauseMode == PauseMode.HOLD && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            getController().resumeAnimation();
        }

        // The detector returns true for every down event, so this view receives the rest of each
        // gesture.
        boolean result = gestureDetector != null && gestureDetector.onTouchEvent(event);
        return result || super.onTouchEvent(event);
    }

    private void onDoubleTap() {
        for (OnMovieListener onMovieListener : onMovieListeners) {
            onMovieListener.onDoubleTap();
        }
    }

    /**
     * The order of checks matters: a paused image is resumed first, then prepared frames are
     * started, a running one is paused only in TAP mode, and otherwise a valid item is downloaded.
     */
    private void onSingleTap() {
        if (imageView.isPaused()) {
            imageView.resumeAnimation();
        } else if (imageView.isPrepared()) {
            imageView.startAnimation();
        } else if (imageView.isRunning() && pauseMode == PauseMode.TAP) {
            imageView.pauseAnimation();
        } else if (controller.isValid) {
            controller.download();
        }

        refreshStateIcon();
    }

    /**
     * A drawable id of 0 means no icon; the view is then hidden. For example, in HOLD mode with
     * downloaded frames paused under a finger, neither branch matches and no icon shows.
     */
    private void refreshStateIcon() {
        int drawableId = 0;
        if (imageView.isPaused() && pauseMode == PauseMode.TAP) {
            drawableId = R.drawable.ic_pause;
        } else if (pauseMode != PauseMode.NONE && !imageView.isRunning() && controller.isValid && !controller.isDownloadingOrDownloaded()) {
            drawableId = R.drawable.ic_play;
        }

        stateIcon.setImageResource(drawableId);
        UiUtils.setVisibility(drawableId != 0, stateIcon);
    }

    public static interface OnMovieListener {
        void onDoubleTap();
    }

    private class OnViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            MovieView.this.onDoubleTap();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            MovieView.this.onSingleTap();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Seeking only happens in HOLD mode while paused or rewinding. distanceX is the
            // previous x minus the current x, so a drag to the right gives a negative value and
            // steps forward; the parent is told not to intercept so it does not take over the
            // drag.
            if (pauseMode == PauseMode.HOLD && distanceX != 0 && (imageView.isPaused() || imageView.isRewinding())) {
                MovieView.this.getParent().requestDisallowInterceptTouchEvent(true); // disable screen scrolling
                if (distanceX < 0) {
                    imageView.rewindForward();
                } else {
                    imageView.rewindBackward();
                }
            }
            return true;
        }
    }

    public enum PauseMode {
        NONE, TAP, HOLD
    }

    /**
     * Binds one gif URL to the view and reacts to Downloader callbacks, which arrive for every
     * URL, so each callback is filtered by the current URL.
     */
    public class Controller implements Downloader.OnDownloadListener {
        private final long SUBMIT_DELAY = Time.SECOND.millis(2);
        private String gifUrl;
        /**
         * True between scheduling the delayed submit and running it, so isDownloading reports a
         * download during the delay.
         */
        private boolean readyForDownloading = false;
        private boolean isValid = true;
        private Runnable submitDownloadingRunnable = new SubmitDownloading();
        /**
         * The Handler is bound to the thread that constructs the view, so the delayed submit runs
         * there.
         */
        private Handler handler = new Handler();
        private Settings settings = AppService.getSettings(getContext());
        private NetworkObserver networkObserver = AppService.getNetworkObserver(getContext());
        private Downloader downloader = AppService.getDownloader(getContext());

        public void applyFilter(AcvFilter acvFilter) {
            imageView.applyFilter(acvFilter);
        }

        public void onUiResumed() {
            resumeAnimation();
            downloader.addListener(this);
        }

        /**
         * The running state is read before pausing, because afterwards isRunning would be false;
         * the bitmap is cleared only when it was playing. While unregistered, download callbacks
         * for this view are not received.
         */
        public void onUiPaused() {
            boolean isRunning = imageView.isRunning();
            pauseAnimation();
            if (isRunning) {
                imageView.setImageBitmap(null); // to release current bitmap
            }
            downloader.removeListener(this);
        }

        /**
         * The guard skips the pause call and the icon refresh when the image is already paused.
         */
        public void pauseAnimation() {
            if (!imageView.isPaused()) {
                imageView.pauseAnimation();
                refreshStateIcon();
            }
        }

        public void resumeAnimation() {
            if (!imageView.isRunning()) {
                imageView.resumeAnimation();
                refreshStateIcon();
            }
        }

        /**
         * The stub drawable is shown first; a rawZipId of 0 leaves only the stub.
         */
        public void animateZippedRaw(int rawZipId, int stubDrawableId) {
            imageView.setImageResource(stubDrawableId);
            if (rawZipId != 0) {
                imageView.prepare(new ResourceZipFramesProvider(getResources(), rawZipId), false);
                imageView.startAnimation();
            }
        }

        public void animateGif(Gif gif, boolean isNeedStart) {
            // The preview flag passed to prepare is the inverse of isNeedStart; the filter is
            // applied after prepare and before any start.
            imageView.prepare(new FileFramesProvider(gif.getFrames()), !isNeedStart);

            if (gif.isFiltered()) {
                imageView.applyFilter(gif.getFilter());
            }

            if (isNeedStart) {
                imageView.startAnimation();
            }

            refreshStateIcon();
        }

        public void animateFrames(List<File> frames, boolean showFirstFrameAsPreview) {
            imageView.prepare(new FileFramesProvider(frames), showFirstFrameAsPreview);
            imageView.startAnimation();
            showProgress(false);
        }

        /**
         * Resets per-item state, which lets a reused view switch URLs. A downloaded gif plays at
         * once, one in progress just shows progress, and otherwise an automatic download may be
         * scheduled; invalid items only get the preview.
         */
        public void prepare(String gifUrl, String previewUrl, boolean isValid) {
            this.gifUrl = Preconditions.checkNotNull(gifUrl, "Gif url must not be null!");
            this.readyForDownloading = false;
            this.isValid = isValid;

            // Drops any submit still pending for the previous URL, so preparing B one second after
            // A submits only B.
            handler.removeCallbacks(submitDownloadingRunnable);
            showProgress(false);
            ImageHelper.loadPhotoPreview(previewUrl, isValid, imageView);
            imageView.stopAnimation();

            if (isValid) {
                if (downloader.isDownloaded(gifUrl)) {
                    animateFrames(downloader.getFrames(gifUrl), false);
                } else if (isDownloading()) {
                    showProgress(true);
                } else {
                    downloadIfNeeded();
                }
            }

            refreshStateIcon();
        }

        public void stopAnimation() {
            imageView.stopAnimation();
            showProgress(false);
        }

        private void downloadIfNeeded() {
            Settings.NetworkMode networkMode = settings.getNetworkMode();
            // Downloads start on their own when the mode always loads, or when it is automatic and
            // Wi-Fi is connected; otherwise the user must tap. The submit waits SUBMIT_DELAY (2
            // s), so items prepared and replaced within that window are never submitted.
            boolean isAutoDownload = networkMode.isAlwaysLoad() || (networkMode.isAuto() && networkObserver.isConnectedWithWiFi());
            if (isAutoDownload) {
                readyForDownloading = true;
                handler.postDelayed(submitDownloadingRunnable, SUBMIT_DELAY);
                showProgress(true);
            }
        }

        /**
         * An empty URL and an already downloaded gif are only logged. After a submit the
         * readyForDownloading flag is cleared, because from then on the downloader itself reports
         * the download as running.
         */
        private void download() {
            if (TextUtils.isEmpty(gifUrl)) {
                Log.w(GifstoryApplication.LOG_TAG, "Url of gif is not specified. Did you call method prepare(String, String) before ?");
            } else if (downloader.isDownloaded(gifUrl)) {
                Log.w(GifstoryApplication.LOG_TAG, String.format("Gif with url '%s' is downloaded!", gifUrl));
            } else {
                downloader.submit(gifUrl);
                Log.i(GifstoryApplication.LOG_TAG, String.format("Submit gif with url '%s' for downloading", gifUrl));
                showProgress(true);
                readyForDownloading = false;
                refreshStateIcon();
            }
        }

        private boolean isDownloading() {
            return readyForDownloading || downloader.isDownloading(gifUrl);
        }

        private boolean isDownloaded() {
            return downloader.isDownloaded(gifUrl);
        }

        private boolean isDownloadingOrDownloaded() {
            return isDownloading() || isDownloaded();
        }

        @Override
        public void onErrorDownloading(String gifUrl, IOException e) {
            if (gifUrl.equals(this.gifUrl)) {
                showProgress(false);
            }
        }

        @Override
        public void onDownloaded(String gifUrl, File framesDirectory) {
            if (gifUrl.equals(this.gifUrl)) {
                animateFrames(downloader.getFrames(gifUrl), false);
            }
        }

        @Override
        public void onProgress(String gifUrl, int percents) {
            if (gifUrl.equals(this.gifUrl)) {
                progressBar.setProgress(percents);

                // Once a real percentage arrives, the indeterminate bar is taken out of the layout
                // and only the horizontal bar stays.
                if (percents > 0 && intermediateProgressBar.getVisibility() == View.VISIBLE) {
                    UiUtils.setVisibilityGone(false, intermediateProgressBar);
                }
            }
        }

        private final class SubmitDownloading implements Runnable {
            @Override
            public void run() {
                download();
            }
        }
    }
}
