/*
 * Does the wiring that the annotations on PhotoView describe. It reads the large_padding dimension
 * at construction, then on the first onFinishInflate inflates view_photo into itself, looks up
 * each child view, attaches click listeners that call the annotated handlers, and calls
 * onInflated. build creates an instance from code and triggers that inflation directly, while XML
 * inflation reaches it through the framework's own onFinishInflate call.
 */
package by.obtevan.gifstory.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.ui.view.gif.MovieView;

public final class PhotoView_
    extends PhotoView
{

    private Context context_;
    /**
     * Makes sure inflation happens only once, even if onFinishInflate is called both by build and
     * by the framework.
     */
    private boolean mAlreadyInflated_ = false;

    public PhotoView_(Context context) {
        super(context);
        init_();
    }

    public PhotoView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        // Set here so largePadding is ready before any bind.
        largePadding = context_.getResources().getDimensionPixelSize(R.dimen.large_padding);
    }

    /**
     * The fields are looked up before the listeners are set and before onInflated, which uses
     * likeToggleButton, the text views and storyImageView.
     */
    private void afterSetContentView_() {
        storyImageView = ((MovieView) findViewById(R.id.storyImageView));
        firstCommentTextView = ((TextView) findViewById(R.id.firstCommentTextView));
        moreButton = findViewById(R.id.moreButton);
        lastCommentsTextView = ((TextView) findViewById(R.id.lastCommentsTextView));
        likeToggleButton = ((ToggleButton) findViewById(R.id.likeButton));
        viewAllCommentsButton = ((Button) findViewById(R.id.viewAllCommentsTextView));
        gifBarView = findViewById(R.id.gifBarView);
        commentButton = findViewById(R.id.commentButton);
        likeImageView = findViewById(R.id.likeImageView);
        timeTextView = ((TimeTextView) findViewById(R.id.timeTextView));
        authorTextView = ((TextView) findViewById(R.id.authorTextView));
        avatarImageView = ((ImageView) findViewById(R.id.avatarImageView));
        likesTextView = ((TextView) findViewById(R.id.likesTextView));
        {
            View view = findViewById(R.id.commentButton);
            // A view missing from the layout is skipped instead of causing an error.
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    public void onClick(View view) {
                        onCommentButtonClick();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.authorTextView);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    public void onClick(View view) {
                        onAuthorClick();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.avatarImageView);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    public void onClick(View view) {
                        onAvatarClick();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.viewAllCommentsTextView);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    public void onClick(View view) {
                        onViewAllCommentsClick();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.moreButton);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    public void onClick(View view) {
                        onMoreButtonClick();
                    }

                }
                );
            }
        }
        onInflated();
    }

    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            // Adds the layout's children to this view, which serves as their parent.
            inflate(getContext() , R.layout.view_photo, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * Entry point for code: the returned view is fully inflated and wired.
     */
    public static PhotoView build(Context context) {
        PhotoView_ instance = new PhotoView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static PhotoView build(Context context, AttributeSet attrs) {
        PhotoView_ instance = new PhotoView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

}
