/*
 * Subclass that carries out PhotoDetailsFragment's annotations at runtime. It copies the photoId
 * argument into its field, inflates the layout, finds the PhotoView and calls onInjected, and
 * routes the home menu item. It overrides the annotated methods so bindOrLoadPhoto and readAndBind
 * run on BackgroundExecutor and bindPhoto is posted to a Handler, which lets background reads hand
 * their results to the main thread. A static builder creates instances with the argument Bundle
 * already set.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.ui.view.PhotoView;

import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class PhotoDetailsFragment_ extends PhotoDetailsFragment
{

    private View contentView_;

    /**
     * Created with the fragment, so it posts to the Looper of the thread that constructs the
     * fragment.
     */
    private Handler handler_ = new Handler();

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are copied into photoId before super.onCreate, so the field is set before any
        // lifecycle code reads it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after the view exists; photoView must be assigned before onInjected, which binds into
     * it.
     */
    private void afterSetContentView_() {
        this.photoView = ((PhotoView) findViewById(R.id.photoView));
        onInjected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the parent's view if it returns one; otherwise inflates the details layout without
        // attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_photo_details, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    public View findViewById(int id) {
        // Returns null until onCreateView has run.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * If the arguments or the key are missing, photoId stays 0; a value of the wrong type is
     * logged and also leaves it at 0.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey("photoId")) {
            	try {
            		this.photoId = args_.getLong("photoId");
            	} catch (java.lang.ClassCastException cce) {
            		Log.e("PhotoDetailsFragment_", "Could not cast argument to the expected type, the field is left to its default value", cce);
            	}
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only if the parent has not already consumed the item.
        boolean processed = super.onOptionsItemSelected(item);
        if (!processed) {
            if (item.getItemId() == android.R.id.home) {
                onUpMenuItemSelected();
                processed = true;
            }
        }
        return processed;
    }

    @Override
    public void bindPhoto(final Photo photo, final boolean bindOnlyLikesAndComments, final boolean enableGifBar) {
        // Always posts, even when called on the UI thread, so binding happens later; a
        // RuntimeException inside is logged and not rethrown.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoDetailsFragment_.super.bindPhoto(photo, bindOnlyLikesAndComments, enableGifBar);
                } catch (RuntimeException e) {
                    Log.e("PhotoDetailsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void bindOrLoadPhoto() {
        // Queued on the background executor, so the call returns at once; runtime exceptions are
        // logged instead of propagated.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoDetailsFragment_.super.bindOrLoadPhoto();
                } catch (RuntimeException e) {
                    Log.e("PhotoDetailsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void readAndBind() {
        // Uses the same dispatch as bindOrLoadPhoto, for the rebind after a successful
        // PhotoRequest.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoDetailsFragment_.super.readAndBind();
                } catch (RuntimeException e) {
                    Log.e("PhotoDetailsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Builds a new instance whose argument Bundle holds the photoId set through photoId().
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public PhotoDetailsFragment build() {
            PhotoDetailsFragment_ fragment_ = new PhotoDetailsFragment_();
            // The arguments are set before the fragment is returned, so onCreate finds them.
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ photoId(long photoId) {
            args_.putLong("photoId", photoId);
            return this;
        }

    }

}
