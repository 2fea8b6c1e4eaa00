/*
 * Subclass of PhotosTopFragment that carries out its annotations. It turns on the options menu,
 * inflates the fragment layout, looks up the injected views and then calls onInjected. bindOrLoad
 * and readAndBind run on BackgroundExecutor, and bind is posted to a Handler. Each of these runs
 * the parent's body and logs any RuntimeException instead of letting it escape. Instances come
 * from builder(), which attaches an empty arguments Bundle.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.model.Photo;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public final class PhotosTopFragment_
    extends PhotosTopFragment
{

    private View contentView_;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment; bind reaches the UI thread only if the fragment is constructed there.
     */
    private Handler handler_ = new Handler();

    private void init_(Bundle savedInstanceState) {
        // Enables the onCreateOptionsMenu callback, which inflates the explore menu.
        setHasOptionsMenu(true);
    }

    public static PhotosTopFragment_.FragmentBuilder_ builder() {
        return new PhotosTopFragment_.FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the injected views from the inflated layout and runs the after-views callback.
     */
    private void afterSetContentView_() {
        topPhotosListView = ((ListView) findViewById(R.id.topPhotosListView));
        refreshLayout = ((PullToRefreshLayout) findViewById(R.id.refreshLayout));
        onInjected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used when it returns one. Otherwise the layout is inflated without
        // attaching it, because the framework adds the returned view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_photos_top, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up only here, after onCreateView has stored contentView_, so
        // findViewById has a root to search.
        afterSetContentView_();
    }

    public View findViewById(int id) {
        // Before onCreateView has run, or if no view was made, every lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public void onCreateOptionsMenu(Menu sherlockMenu, MenuInflater sherlockMenuInflater) {
        sherlockMenuInflater.inflate(R.menu.explore, sherlockMenu);
        super.onCreateOptionsMenu(sherlockMenu, sherlockMenuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result_ = false;
        // The parent gets the first chance at the item. The camera item is handled here only when
        // the parent did not consume it.
        result_ = super.onOptionsItemSelected(item);
        if (!result_) {
            switch (item.getItemId()) {
                case R.id.menuCamera:
                    onCameraMenuItemSelected();
                    result_ = true;
                    break;
            }
        }
        return result_;
    }

    @Override
    public void bind(final List<Photo> photos) {
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    // Calls the parent's body directly; calling bind here would post again without
                    // end.
                    PhotosTopFragment_.super.bind(photos);
                } catch (RuntimeException e) {
                    // The exception is logged and dropped, so it does not propagate on the
                    // handler's thread.
                    Log.e("PhotosTopFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void bindOrLoad() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    // Runs the storage read off the calling thread; the parent's bind then goes
                    // back through handler_.
                    PhotosTopFragment_.super.bindOrLoad();
                } catch (RuntimeException e) {
                    Log.e("PhotosTopFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void readAndBind() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotosTopFragment_.super.readAndBind();
                } catch (RuntimeException e) {
                    Log.e("PhotosTopFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            // The Bundle starts empty and nothing fills it, so every built fragment gets empty
            // arguments.
            args_ = new Bundle();
        }

        public PhotosTopFragment build() {
            PhotosTopFragment_ fragment_ = new PhotosTopFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
