/*
 * Displays one Uploading as a first-frame preview, a status label picked by percent, a percent
 * text and a 0 to 100 progress bar, with a retry button in the error state. Uploader events reach
 * every registered row. Each row acts only on events whose gif equals the gif of the Uploading
 * given to bind, so nothing updates before bind. Retry sends the bound Uploading to the Messenger
 * again, and cancel hands it to the OnOptionsListener.
 */
package by.obtevan.gifstory.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.gif.Uploader;
import by.obtevan.gifstory.gif.Uploading;
import by.obtevan.gifstory.transport.Messenger;

import com.danikula.android.garden.utils.UiUtils;
import com.google.common.base.Preconditions;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;

/**
 * Row for one upload. Each instance registers with the shared uploader when constructed and
 * again when attached to a window. It unregisters when progress reaches 100, when cancel is
 * tapped or when detached from its window.
 */
@EViewGroup(R.layout.view_uploading)
public class UploadingView extends RelativeLayout implements Uploader.OnUploadingListener {

    /**
     * Set through setOnOptionsListener and may stay null, in which case cancel only unsubscribes.
     */
    public interface OnOptionsListener {

        void onCancelButtonClick(Uploading uploading);

    }

    /**
     * Null until bind; event matching and both buttons use this instance.
     */
    private Uploading uploading;

    private OnOptionsListener listener;

    @ViewById(R.id.reuploadButton)
    View reuploadButton;

    @ViewById(R.id.statusTextView)
    TextView statusTextView;

    @ViewById(R.id.previewImageView)
    ImageView previewImageView;

    @ViewById(R.id.progressBar)
    ProgressBar progressBar;

    @ViewById(R.id.percentsTextView)
    TextView percentsTextView;

    public UploadingView(Context context) {
        super(context);
        init();
    }

    public UploadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UploadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.bg_white_list_item);
        AppService.getUploader(getContext()).addOnUploadingListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a single registration for a row registered at construction.
        unSubscribe();
        AppService.getUploader(getContext()).addOnUploadingListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Paired with the registration in onAttachedToWindow and runs before
        // super.onDetachedFromWindow.
        unSubscribe();
        super.onDetachedFromWindow();
    }

    @AfterViews
    void onInjected() {
        // A maximum of 100 lets getProgressPercents go to setProgress unchanged.
        progressBar.setMax(100);
    }

    public void setOnOptionsListener(OnOptionsListener listener) {
        this.listener = listener;
    }

    public void bind(Uploading uploading) {
        // Throws on null. The child views come from inflation, so bind only works on an inflated
        // instance.
        this.uploading = Preconditions.checkNotNull(uploading);

        previewImageView.setImageBitmap(uploading.getGif().getFirstFrame());
        updateProgress(uploading);
        // The retry button and the percent text get opposite flags, so they swap with the error
        // state.
        UiUtils.setVisibility(uploading.isErrorState(), reuploadButton);
        UiUtils.setVisibility(!uploading.isErrorState(), percentsTextView);
    }

    private void updateProgress(Uploading uploading) {
        if (uploading.isErrorState()) {
            statusTextView.setText(R.string.feed_upload_error);
        } else {
            // Throws IllegalArgumentException if the percent is outside 0 to 100.
            int stateStringId = UploadingStep.getLabelForProgress(uploading.getProgressPercents());
            statusTextView.setText(stateStringId);
        }
        percentsTextView.setText(uploading.getProgressPercents() + "%");
        progressBar.setProgress(uploading.getProgressPercents());

        // At 100 percent the row unregisters, so later events for this upload, errors included,
        // stop reaching it until it is attached to a window again.
        if (uploading.getProgressPercents() == 100) {
            unSubscribe();
        }
    }

    @Override
    public void onProgress(Uploading uploading) {
        if (isSameUploading(uploading)) {
            updateProgress(uploading);
        }
    }

    private boolean isSameUploading(Uploading uploading) {
        // Matches by gif equality, so a different Uploading object for the same gif still counts
        // as this row's upload; returns false before bind.
        return this.uploading != null && this.uploading.getGif().equals(uploading.getGif());
    }

    @Override
    public void onUploadingListsChanged(List<Uploading> uploadings) { /* this event is ignored */ }

    @Override
    public void onError(Uploading uploading) {
        if (isSameUploading(uploading)) {
            updateProgress(uploading);
            // Runs after updateProgress, so the progress views it just set are then hidden in
            // favor of the retry button.
            UiUtils.setVisibility(false, progressBar, percentsTextView);
            UiUtils.setVisibility(true, reuploadButton);
        }
    }

    @Click(R.id.reuploadButton)
    void onReUploadGifButtonClick() {
        // Restores the in-progress layout, then asks the Messenger to upload the same bound
        // Uploading again; no state check happens here.
        UiUtils.setVisibility(true, progressBar, percentsTextView);
        UiUtils.setVisibility(false, reuploadButton);
        Messenger messenger = AppService.getMessenger(getContext());
        messenger.uploadPhoto(uploading);
    }

    @Click(R.id.cancelButton)
    void onCancelUploadingButtonClick() {
        // The listener is told only when both it and a bound upload exist, but the row unregisters
        // in every case.
        if (listener != null && uploading != null) {
            listener.onCancelButtonClick(uploading);
        }
        unSubscribe();
    }

    private void unSubscribe() {
        AppService.getUploader(getContext()).removeOnUploadingListener(this);
    }

    /**
     * Constants must stay in ascending order of upperBoundaryPercents, since getLabelForProgress
     * takes the first step whose bound is not below the progress.
     */
    enum UploadingStep {

        TELLING(30, R.string.feed_upload_progress_0),
        ALMOST(60, R.string.feed_upload_progress_1),
        STILL_LITTLE_BIT(99, R.string.feed_upload_progress_2),
        DONE(100, R.string.feed_upload_progress_3);

        private final int upperBoundaryPercents;

        private int labelId;

        UploadingStep(int percents, int labelId) {
            this.upperBoundaryPercents = percents;
            this.labelId = labelId;
        }

        public static int getLabelForProgress(int progress) {
            Preconditions.checkArgument(progress >= 0, "Progress must be >= 0");
            Preconditions.checkArgument(progress <= 100, "Progress must be <=100");

            UploadingStep[] steps = UploadingStep.values();
            int labelId = 0;
            // Progress 45 passes TELLING (45 > 30) and stops at ALMOST (45 <= 60). 0 to 30 gives
            // TELLING, 61 to 99 gives STILL_LITTLE_BIT and only 100 gives DONE. The range checks
            // above ensure the loop breaks at DONE at the latest.
            for (int i = 0; i < steps.length; i++) {
                labelId = steps[i].labelId;
                if (progress <= steps[i].upperBoundaryPercents) {
                    break;
                }
            }

            return labelId;
        }

    }

}
