/*
 * Subclass of FacebookFriendsFragment that restores loadMore from saved state in onCreate and
 * writes it back in onSaveInstanceState. It finds the list and the progress bar once the view
 * exists, then calls onInjected. When the superclass leaves the home menu item unhandled, it maps
 * that item to onUpMenuItemSelected. FragmentBuilder_ creates instances with an empty argument
 * Bundle.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import by.obtevan.gifstory.R;

import com.actionbarsherlock.view.MenuItem;

public final class FacebookFriendsFragment_
    extends FacebookFriendsFragment
{

    /**
     * Null until onCreateView returns; findViewById depends on it.
     */
    private View contentView;

    private void init(Bundle savedInstanceState) {
        // Restored before super.onCreate, so loadMore already holds its saved value when the base
        // class starts.
        restoreSavedInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * onInjected runs only after both view fields are set, because setupUi and onRequestFinish use
     * them.
     */
    private void afterSetContentView() {
        friendsListView = ((ListView) findViewById(R.id.facebookFriendsListView));
        progressBar = ((ProgressBar) findViewById(R.id.progressBar));
        onInjected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView();
    }

    public View findViewById(int id) {
        if (contentView == null) {
            return null;
        }
        return contentView.findViewById(id);
    }

    public static FacebookFriendsFragment_.FragmentBuilder_ builder() {
        return new FacebookFriendsFragment_.FragmentBuilder_();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key must match the one read in restoreSavedInstanceState.
        savedInstanceState.putBoolean("loadMore", loadMore);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        // On a first start there is no Bundle, so loadMore keeps false.
        if (savedInstanceState != null) {
            loadMore = savedInstanceState.getBoolean("loadMore");
        }
    }

    public static class FragmentBuilder_ {

        private Bundle args;

        private FragmentBuilder_() {
            args = new Bundle();
        }

        public FacebookFriendsFragment build() {
            FacebookFriendsFragment_ fragment_ = new FacebookFriendsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }
}
