/*
 * Subclass of CommentsFragment that supplies the wiring the base class relies on. onCreate first
 * copies the authorId, photoId and showKeyboard arguments into inherited fields. onCreateView
 * inflates the comments layout when the base returns no view, and onViewCreated looks up the
 * inherited view fields, attaches the send-button listener and only then calls onInjected. bind is
 * posted to the handler's thread, while readAndBind and bindOrLoad run on BackgroundExecutor; each
 * of the three is wrapped so a RuntimeException is logged rather than thrown. FragmentBuilder_
 * writes the same argument keys that onCreate later reads.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.model.Comment;

import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import java.util.List;

public final class CommentsFragment_
    extends CommentsFragment
{

    /**
     * The no-argument Handler attaches to the Looper of the thread that constructs the fragment,
     * and bind posts its work there.
     */
    private Handler handler = new Handler();
    /**
     * Root view used by findViewById; it stays null until onCreateView runs, so any earlier lookup
     * returns null.
     */
    private View contentView;

    private void init(Bundle savedInstanceState) {
        injectFragmentArguments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are injected before super.onCreate so the base class already sees authorId,
        // photoId and forceShowKeyboard set.
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs from onViewCreated, after contentView is set; onInjected comes last so it can use every
     * looked-up view and the attached send listener.
     */
    private void afterSetContentView() {
        commentEditText = ((AutoCompleteTextView) findViewById(R.id.commentEditText));
        sendButton = findViewById(R.id.sendButton);
        commentsListView = ((ListView) findViewById(R.id.commentsListView));
        avatarImageView = ((ImageView) findViewById(R.id.avatarImageView));
        {
            // The send button is looked up again for the listener; if the layout lacks it, no
            // listener is attached and sendButton stays null.
            View view = findViewById(R.id.sendButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CommentsFragment_.this.onSendCommentButtonClick();
                    }

                }
                );
            }
        }
        onInjected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's own view takes precedence; only a null result falls back to inflating
        // fragment_comments, unattached, because the fragment manager adds the view to the
        // container itself.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_comments, container, false);
        } else {
            return contentView;
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView();
    }

    /**
     * Searches only this fragment's root view, not the activity's, and returns null before
     * onCreateView has run.
     */
    public View findViewById(int id) {
        if (contentView == null) {
            return null;
        }
        return contentView.findViewById(id);
    }

    /**
     * For example, builder().authorId(5).photoId(9).build() yields a fragment whose onCreate sets
     * authorId to 5 and photoId to 9, leaving forceShowKeyboard at its default.
     */
    public static CommentsFragment_.FragmentBuilder_ builder() {
        return new CommentsFragment_.FragmentBuilder_();
    }

    /**
     * Every key is optional: a null Bundle or an absent key leaves the field untouched. The key
     * names match those written by FragmentBuilder_, and showKeyboard feeds the forceShowKeyboard
     * field.
     */
    private void injectFragmentArguments() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey("authorId")) {
                try {
                    authorId = args_.getLong("authorId");
                } catch (ClassCastException e) {
                    Log.e("CommentsFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("photoId")) {
                try {
                    photoId = args_.getLong("photoId");
                } catch (ClassCastException e) {
                    Log.e("CommentsFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("showKeyboard")) {
                try {
                    forceShowKeyboard = args_.getBoolean("showKeyboard");
                } catch (ClassCastException e) {
                    Log.e("CommentsFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass is asked first; only when it declines is the home item routed to
        // onUpMenuItemSelected and reported as handled.
        boolean returnValue = super.onOptionsItemSelected(item);
        if (!returnValue) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onUpMenuItemSelected();
                    returnValue = true;
                    break;
                default:
                    returnValue = false;
                    break;
            }
        }
        return returnValue;
    }

    @Override
    public void bind(final List<Comment> comments) {
        // Posting moves the base bind onto the handler's thread, so it can be called from the
        // background work below. A failure is only logged, which leaves the list as it was.
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    CommentsFragment_.super.bind(comments);
                } catch (RuntimeException e) {
                    Log.e("CommentsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void readAndBind() {
        // Returns at once; the base readAndBind runs later on an executor thread, so nothing has
        // been read when this method returns.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    CommentsFragment_.super.readAndBind();
                } catch (RuntimeException e) {
                    Log.e("CommentsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void bindOrLoad() {
        // Same pattern as readAndBind: the base method runs on an executor thread and its runtime
        // failures are logged.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    CommentsFragment_.super.bindOrLoad();
                } catch (RuntimeException e) {
                    Log.e("CommentsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Collects arguments in a Bundle that build hands to a new CommentsFragment_; each setter
     * returns this for chaining.
     */
    public static class FragmentBuilder_ {

        private Bundle args;

        private FragmentBuilder_() {
            args = new Bundle();
        }

        public CommentsFragment build() {
            CommentsFragment_ fragment_ = new CommentsFragment_();
            // The arguments must be set before the fragment is attached, because onCreate reads
            // them back.
            fragment_.setArguments(args);
            return fragment_;
        }

        public CommentsFragment_.FragmentBuilder_ authorId(long authorId) {
            args.putLong("authorId", authorId);
            return this;
        }

        public CommentsFragment_.FragmentBuilder_ photoId(long photoId) {
            args.putLong("photoId", photoId);
            return this;
        }

        public CommentsFragment_.FragmentBuilder_ forceShowKeyboard(boolean forceShowKeyboard) {
            // Stored under showKeyboard rather than the method's name; injectFragmentArguments
            // reads that same key.
            args.putBoolean("showKeyboard", forceShowKeyboard);
            return this;
        }

    }
}
