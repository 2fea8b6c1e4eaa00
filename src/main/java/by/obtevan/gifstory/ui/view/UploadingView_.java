/*
 * Concrete UploadingView whose constructors mirror the parent's, each running the parent's init
 * first. onFinishInflate inflates view_uploading into the row once, guarded by mAlreadyInflated_.
 * It assigns the child fields, attaches click listeners for the retry and cancel buttons, then
 * calls onInjected to set the progress maximum. The build overloads construct the row and call
 * onFinishInflate directly, while a row inflated from XML reaches the same path through the
 * framework's own onFinishInflate call.
 */
package by.obtevan.gifstory.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import by.obtevan.gifstory.R;

public final class UploadingView_
        extends UploadingView {

    private Context context_;

    /**
     * Guards against inflating the layout a second time when onFinishInflate runs more than once.
     */
    private boolean mAlreadyInflated_ = false;

    public UploadingView_(Context context) {
        super(context);
        init_();
    }

    public UploadingView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public UploadingView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * Construct through build so the layout is inflated and the fields are assigned before bind is
     * called.
     */
    public static UploadingView build(Context context) {
        UploadingView_ instance = new UploadingView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static UploadingView build(Context context, AttributeSet attrs) {
        UploadingView_ instance = new UploadingView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static UploadingView build(Context context, AttributeSet attrs, int defStyle) {
        UploadingView_ instance = new UploadingView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    private void afterSetContentView_() {
        reuploadButton = findViewById(R.id.reuploadButton);
        statusTextView = ((TextView) findViewById(R.id.statusTextView));
        previewImageView = ((ImageView) findViewById(R.id.previewImageView));
        progressBar = ((ProgressBar) findViewById(R.id.progressBar));
        percentsTextView = ((TextView) findViewById(R.id.percentsTextView));
        {
            View view = findViewById(R.id.reuploadButton);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view_) {
                        UploadingView_.this.onReUploadGifButtonClick();
                    }

                });
            }
        }
        {
            // cancelButton has no field; it is looked up only to attach the click listener.
            View view = findViewById(R.id.cancelButton);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view_) {
                        UploadingView_.this.onCancelUploadingButtonClick();
                    }

                });
            }
        }
        // Runs after progressBar is assigned, since it sets that bar's maximum.
        onInjected();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.view_uploading, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

}
