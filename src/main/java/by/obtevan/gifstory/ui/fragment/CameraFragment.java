/*
 * Captures camera preview frames into a GifEngine and hands the finished GIF to the editor.
 * onResume opens the camera and posts preview setup, onPause releases both, and onDestroy releases
 * the engine. Holding the shutter button calls saveFrame repeatedly; each call asks for one
 * preview frame, which onPreviewFrame passes to the engine unless the engine is full or busy. The
 * engine reports back through onFramesCountChanged, onGifReady and onGifEngineError. Apply
 * disables the buttons, and onGifReady enables them again before starting the editor.
 */
package by.obtevan.gifstory.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.gif.Gif;
import by.obtevan.gifstory.gif.GifEngine;
import by.obtevan.gifstory.gif.GifException;
import by.obtevan.gifstory.ui.BaseFullScreenActivity;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.view.CameraPreview;
import by.obtevan.gifstory.ui.view.HoldTouchImageButton;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.danikula.android.garden.utils.UiUtils;
import com.danikula.android.garden.utils.Version;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;

@EFragment(R.layout.fragment_camera)
public class CameraFragment extends Fragment implements Camera.PreviewCallback, GifEngine.OnEngineListener,
        HoldTouchImageButton.OnHoldListener {

    /**
     * Apply shows only when more than this many frames are submitted, so from four frames on.
     */
    private static final int MIN_FRAMES_COUNT = 3;

    private static final int DISPLAY_ORIENTATION_DEGREES = 90;

    @ViewById(R.id.logTextView)
    TextView debugTextView;

    @ViewById(R.id.cameraPreviewContainer)
    ViewGroup cameraPreviewContainer;

    @ViewById(R.id.topShadeView)
    View topShadeView;

    @ViewById(R.id.bottomShadeView)
    View bottomShadeView;

    @ViewById(R.id.horizontalProgressBar)
    ProgressBar horizontalProgressBar;

    @ViewById(R.id.framesCountTextView)
    TextView framesCountTextView;

    @ViewById(R.id.takePhotoButton)
    HoldTouchImageButton takePhotoButton;

    @ViewById(R.id.removePreviousFrameButton)
    HoldTouchImageButton removePreviousFrameButton;

    @ViewById(R.id.applyButton)
    View applyButton;

    @ViewById(R.id.resetButton)
    View closeButton;

    @ViewById(R.id.progressBar)
    View progressBar;

    @ViewById(R.id.titleBar)
    View titleBar;

    @ViewById(R.id.bottomBar)
    View bottomBar;

    @ViewById(R.id.flipButton)
    View flipButton;

    /**
     * Saved with the fragment's instance state, so a flipped camera stays selected after
     * recreation.
     */
    @InstanceState
    int cameraId;

    /**
     * Null whenever no camera is held, and isCameraOpened checks only this field.
     */
    private Camera camera;

    private GifEngine gifEngine;

    /**
     * Created on the first setup after each open and dropped on release.
     */
    private CameraPreview cameraPreview;

    private Settings settings;

    public static void startInActivity(Context context) {
        BaseFullScreenActivity.startFullScreen(context, CameraFragment_.class);
    }

    @AfterViews
    void onInjected() {
        settings = AppService.getSettings(this);
        gifEngine = new GifEngine(getActivity());
        gifEngine.setListener(this);

        UiUtils.setVisibilityGone(false, debugTextView);

        horizontalProgressBar.setMax(GifEngine.MAX_FRAMES);

        initHoldImageView(takePhotoButton);
        initHoldImageView(removePreviousFrameButton);

        // The && keeps getNumberOfCameras, which needs Gingerbread, from running on older
        // releases.
        UiUtils.setVisibility(Version.hasGingerbread() && Camera.getNumberOfCameras() > 1, flipButton);
    }

    private void initHoldImageView(HoldTouchImageButton touchImageView) {
        touchImageView.setOnHoldListener(this);
        touchImageView.setDelayMs(GifEngine.FRAME_DELAY_MS);
    }

    @Override
    public void onResume() {
        super.onResume();
        openCameraAndSetupPreview();
        gifEngine.setMaxFramesCount();

        showCameraHowToIfNeeded();
    }

    /**
     * Runs on the UI thread a second after resume. The flag is set after help starts, so help
     * shows only once.
     */
    @UiThread(delay = 1000)
    void showCameraHowToIfNeeded() {
        if (!settings.isCameraHowToShown()) {
            BaseFullScreenActivity.startFullScreen(this, CameraHelpFragment_.class);
            settings.setCameraHowToShown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCameraAndPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gifEngine.release();
    }

    /**
     * If opening fails, the camera stays null and no setup is posted.
     */
    private void openCameraAndSetupPreview() {
        openCamera();
        if (isCameraOpened()) {
            postSetupCameraAndPreview();
        }
    }


    private void postSetupCameraAndPreview() {
        cameraPreviewContainer.post(new Runnable() {
            @Override
            public void run() {
                // A pause before this runs has released the camera.
                if (isCameraOpened()) {
                    setupCameraAndPreview();
                }
            }
        });
    }

    private void setupCameraAndPreview() {
        setCameraOrientation();

        Camera.Parameters cameraParams = camera.getParameters();

        cameraParams.setJpegQuality(100);

        Camera.Size minAllowedPreviewSize = gifEngine.getMinAllowedPreviewSize(cameraParams);
        Log.i(GifstoryApplication.LOG_TAG, String.format("Use %dx%d camera preview", minAllowedPreviewSize.width, minAllowedPreviewSize.height));
        cameraParams.setPreviewSize(minAllowedPreviewSize.width, minAllowedPreviewSize.height);

        // The first supported mode in this list is the one that is set.
        setFocusMode(cameraParams, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO);

        camera.setParameters(cameraParams);

        // The preview view is added only when none exists. Release nulls it, so each new open gets
        // a fresh view sized from that camera's preview.
        if (cameraPreview == null) {
            Camera.Size previewSize = cameraParams.getPreviewSize();
            addAndCenterPreview(previewSize);
            cameraPreview.setOnClickListener(new OnPreviewClickListener());
        }
        cameraPreview.setCamera(camera);
    }

    /**
     * If none of the given modes is supported, the focus mode is left unchanged.
     */
    private void setFocusMode(Camera.Parameters cameraParams, String... modes) {
        List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
        for (String mode : modes) {
            if (supportedFocusModes.contains(mode)) {
                cameraParams.setFocusMode(mode);
                break;
            }
        }
    }

    @SuppressLint("NewApi")
    private void setCameraOrientation() {
        camera.setDisplayOrientation(DISPLAY_ORIENTATION_DEGREES);

        // CameraInfo.orientation tells the engine how far to rotate frames. Before Gingerbread
        // there is no CameraInfo, so 90 is assumed.
        if (Version.hasGingerbread()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            gifEngine.setRotationDegrees(info.orientation);
        } else {
            gifEngine.setRotationDegrees(90);
        }
    }

    private void addAndCenterPreview(Camera.Size previewSize) {
        cameraPreview = new CameraPreview(getActivity());
        cameraPreview.setId(R.id.cameraPreview);

        DisplayMetrics displayMetrics = UiUtils.getDisplayMetrics(getActivity());
        int screenWidth = displayMetrics.widthPixels;
        int previewAvailableHeight = displayMetrics.heightPixels - titleBar.getHeight() - bottomBar.getHeight();

        // Preview sizes are landscape but shown rotated by 90 degrees, so width and height swap
        // when the preview is scaled to the screen width. Example: 640x480 on a 720-pixel-wide
        // screen gives 640 * 720 / 480 = 960.
        int cameraPreviewHeight = previewSize.width * screenWidth / previewSize.height;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, cameraPreviewHeight);

        cameraPreviewContainer.addView(cameraPreview, 0, layoutParams);

        // Centers the preview in the space between the bars. Example: a screen height of 1280 with
        // bars of 100 and 200 leaves 980; topMargin = (960 - 980) / 2 - 100 = -110, so the
        // container gets a top margin of 110.
        int topMargin = (cameraPreviewHeight - previewAvailableHeight) / 2 - titleBar.getHeight();
        RelativeLayout.LayoutParams previewContainerLayoutParams = (RelativeLayout.LayoutParams) cameraPreviewContainer.getLayoutParams();
        previewContainerLayoutParams.setMargins(0, -topMargin, 0, 0);
        cameraPreviewContainer.setLayoutParams(previewContainerLayoutParams);

        // The shades cover what lies beyond a square as wide as the screen: (960 - 720) / 2 = 120
        // pixels each, at top and bottom.
        int shadeHeight = (cameraPreviewHeight - displayMetrics.widthPixels) / 2;

        changeShadeHeight(topShadeView, shadeHeight);
        changeShadeHeight(bottomShadeView, shadeHeight);
    }

    private void changeShadeHeight(View shadeView, int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shadeView.getLayoutParams();
        layoutParams.height = height;
        // Only the bottom shade gets a rule here, which pins it to the preview's bottom edge; the
        // top shade keeps its layout rules.
        boolean bottomShade = R.id.bottomShadeView == shadeView.getId();
        if (bottomShade) {
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.cameraPreview);
        }
        shadeView.setLayoutParams(layoutParams);
    }

    /**
     * Releasing first lets this run while a camera is already held. Camera.open throws when the
     * camera cannot be opened; the error is logged and shown, and camera stays null.
     */
    private void openCamera() {
        try {
            releaseCameraAndPreview();
            camera = Version.hasGingerbread() ? Camera.open(cameraId) : Camera.open();
        } catch (Exception e) {
            Log.e(GifstoryApplication.LOG_TAG, "Error opening camera with id " + cameraId, e);
            Dialogs.showErrorCrouton(this, R.string.camera_error);
        }
    }

    private void releaseCameraAndPreview() {
        // A camera opened before its preview was set up is released on its own.
        if (isCameraOpened() && cameraPreview != null) {
            // With a preview attached, the preview stops and frees the camera. The view is removed
            // so that the next setup adds a new one.
            cameraPreview.stopPreviewAndFreeCamera();
            cameraPreviewContainer.removeView(cameraPreview);
            camera = null;
            cameraPreview = null;
        } else if (isCameraOpened()) {
            camera.release();
            camera = null;
        }
    }

    private boolean isCameraOpened() {
        return camera != null;
    }

    private void saveFrame() {
        if (!isCameraOpened()) {
            Log.w(GifstoryApplication.LOG_TAG, "Camera is not opened!");
            Dialogs.showErrorCrouton(this, R.string.camera_error);
        } else if (!gifEngine.isMaxFramesCountAchieved()) {
            // A one-shot callback delivers only the next preview frame, so each repeat captures at
            // most one frame.
            camera.setOneShotPreviewCallback(this);
        } else {
            Log.d(GifstoryApplication.LOG_TAG, "Max frames count achieved!");
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive while the engine is busy are dropped, not queued.
        if (gifEngine.isMaxFramesCountAchieved()) {
            return;
        } else if (gifEngine.isBusy()) {
            Log.d(GifstoryApplication.LOG_TAG, "Gif engine is busy. Skip frame");
        } else {
            gifEngine.saveCameraPreview(data, camera.getParameters().getPreviewSize());
        }
    }

    @Override
    public void onGifEngineError(Throwable error) {
        // GifException messages are shown to the user. Any other error is rethrown unchecked.
        if (error instanceof GifException) {
            Log.e(GifstoryApplication.LOG_TAG, error.getMessage(), error);
            Dialogs.showErrorCrouton(this, error.getMessage());
        } else {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public void onFramesCountChanged(int framesSaved, int framesSubmitted) {
        // The debug line counts frames saved, while the counter, the progress bar and button
        // visibility follow frames submitted.
        debugTextView.setText("Frames: " + framesSaved);

        framesCountTextView.setText("" + framesSubmitted);
        horizontalProgressBar.setProgress(framesSubmitted);
        UiUtils.setVisibility(framesSubmitted > MIN_FRAMES_COUNT, applyButton);
        UiUtils.setVisibility(framesSubmitted != 0, removePreviousFrameButton);
    }

    @Override
    public void onGifReady(Gif gif, int delayMillis) {
        debugTextView.setText("");

        // Undoes what onApplyButtonClick changed, then opens the editor.
        UiUtils.setVisibilityGone(false, progressBar);
        setButtonsEnabled(true);

        GifEditorFragment.startInActivity(getActivity(), gif);
    }

    private void setButtonsEnabled(boolean enabled) {
        GifstoryUtils.setEnabled(enabled,
                removePreviousFrameButton,
                applyButton,
                closeButton
        );
    }

    @Click(R.id.flipButton)
    void onFlipButtonClick() {
        // Cycles through camera ids: with two cameras, 0 goes to 1 and 1 goes back to 0.
        cameraId = cameraId == Camera.getNumberOfCameras() - 1 ? 0 : ++cameraId;
        releaseCameraAndPreview();
        openCameraAndSetupPreview();
    }

    @Click(R.id.resetButton)
    void onResetButtonClick() {
        debugTextView.setText("");
        // Hides both frame-dependent buttons, just as onFramesCountChanged does for zero frames.
        gifEngine.reset();
        framesCountTextView.setText("00");
        horizontalProgressBar.setProgress(0);
        UiUtils.setVisibility(false, removePreviousFrameButton, applyButton);
    }

    @Click(R.id.applyButton)
    void onApplyButtonClick() {
        // Buttons are disabled and progress shown only when the engine reports that processing
        // started; otherwise the screen stays as it was.
        boolean isProcessingStarted = gifEngine.fixFramesCount();

        if (isProcessingStarted) {
            setButtonsEnabled(false);
            debugTextView.setText("Processing...");
            UiUtils.setVisibilityGone(true, progressBar);
        }
    }

    @Override
    public void onHold(HoldTouchImageButton view) {
        // Dispatches by identity. Only the two buttons wired in onInjected send hold events here,
        // and any other view throws.
        if (view == takePhotoButton) {
            saveFrame();
        } else if (view == removePreviousFrameButton) {
            gifEngine.removeLastFrame();
        } else {
            throw new IllegalStateException("Processing holding events of this view is not supported!");
        }
    }

    /**
     * Tapping the preview triggers a single autofocus, and only in AUTO mode, since continuous
     * video mode focuses by itself. The null callback ignores the result.
     */
    private class OnPreviewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isCameraOpened()) {
                if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) {
                    camera.autoFocus(null);
                }
            }
        }

    }

}
