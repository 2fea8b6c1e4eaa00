/*
 * Extends CameraFragment with its lifecycle wiring. onCreate restores the saved camera id,
 * onCreateView supplies the fragment_camera layout when the parent gives none, and onViewCreated
 * looks up each view field and click handler from that layout before calling onInjected. All view
 * lookups go through contentView_, so they only work after onCreateView has stored it.
 * showCameraHowToIfNeeded is delayed by one second through a Handler, and onSaveInstanceState
 * writes cameraId so the next onCreate can read it back. The nested builder creates instances with
 * an arguments bundle attached.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.ui.view.HoldTouchImageButton;

public final class CameraFragment_
    extends CameraFragment
{

    /**
     * Created together with the fragment, so tasks posted here run on the looper of the thread
     * that constructed the fragment.
     */
    private Handler handler_ = new Handler();
    /**
     * Root view returned by onCreateView; while it is null, findViewById returns null for every
     * id.
     */
    private View contentView_;

    private void init_(Bundle savedInstanceState) {
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The restore runs before super.onCreate, so the parent's onCreate already sees the
        // restored cameraId.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        // Each field is bound by id, and an id missing from the layout leaves its field null;
        // closeButton takes the view with id resetButton and debugTextView the view with id
        // logTextView.
        flipButton = ((View) findViewById(R.id.flipButton));
        bottomShadeView = ((View) findViewById(R.id.bottomShadeView));
        removePreviousFrameButton = ((HoldTouchImageButton) findViewById(R.id.removePreviousFrameButton));
        titleBar = ((View) findViewById(R.id.titleBar));
        applyButton = ((View) findViewById(R.id.applyButton));
        topShadeView = ((View) findViewById(R.id.topShadeView));
        framesCountTextView = ((TextView) findViewById(R.id.framesCountTextView));
        debugTextView = ((TextView) findViewById(R.id.logTextView));
        bottomBar = ((View) findViewById(R.id.bottomBar));
        closeButton = ((View) findViewById(R.id.resetButton));
        cameraPreviewContainer = ((ViewGroup) findViewById(R.id.cameraPreviewContainer));
        horizontalProgressBar = ((ProgressBar) findViewById(R.id.horizontalProgressBar));
        progressBar = ((View) findViewById(R.id.progressBar));
        takePhotoButton = ((HoldTouchImageButton) findViewById(R.id.takePhotoButton));
        {
            View view = findViewById(R.id.flipButton);
            // A listener is attached only when its view exists, so a layout without one of these
            // buttons skips that listener instead of failing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CameraFragment_.this.onFlipButtonClick();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.applyButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CameraFragment_.this.onApplyButtonClick();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.resetButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CameraFragment_.this.onResetButtonClick();
                    }

                }
                );
            }
        }
        // Called last, once every field and listener is in place.
        onInjected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's view is used when it returns one; otherwise fragment_camera is inflated
        // without attaching it to container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_camera, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, when contentView_ has already been set by onCreateView.
        afterSetContentView_();
    }

    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static CameraFragment_.FragmentBuilder_ builder() {
        return new CameraFragment_.FragmentBuilder_();
    }

    @Override
    public void showCameraHowToIfNeeded() {
        // Defers the parent's method by 1000 ms; a RuntimeException thrown by it is logged instead
        // of escaping the handler.
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    CameraFragment_.super.showCameraHowToIfNeeded();
                } catch (RuntimeException e) {
                    Log.e("CameraFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        , 1000L);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key must match the one read in restoreSavedInstanceState_.
        bundle.putInt("cameraId", cameraId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so cameraId keeps its current value.
        if (savedInstanceState!= null) {
            cameraId = savedInstanceState.getInt("cameraId");
        }
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            // The arguments bundle starts empty, and nothing in this builder adds to it.
            args_ = new Bundle();
        }

        public CameraFragment build() {
            CameraFragment_ fragment_ = new CameraFragment_();
            // The instance is returned typed as CameraFragment, with the builder's bundle as its
            // arguments.
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
