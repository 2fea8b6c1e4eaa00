/*
 * Subclass of TwitterFriendsFragment that carries out what the parent's annotations declare. It
 * inflates the layout, looks up the list and empty views, restores and saves the two
 * instance-state flags, and routes the home menu item. Views are bound in onViewCreated and only
 * then is onInjected called, so the parent's setup, including the adapter, is done before onStart
 * uses it.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import by.obtevan.gifstory.R;

import com.actionbarsherlock.view.MenuItem;

public final class TwitterFriendsFragment_
    extends TwitterFriendsFragment
{
    private View contentView_;

    private void init_(Bundle savedInstanceState) {
        // The flags are restored before super.onCreate, so they are in place before any later
        // lifecycle step reads them.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        friendsListView = ((ListView) findViewById(by.obtevan.gifstory.R.id.twitterFriendsListView));
        emptyView = findViewById(android.R.id.empty);
        onInjected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is used when there is one. Otherwise the layout is inflated
        // without attaching it to the container, since the framework attaches the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(by.obtevan.gifstory.R.layout.fragment_twitter_friends, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    public View findViewById(int id) {
        // Before onCreateView has stored a view, lookups return null rather than failing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result_ = true;
        // The superclass handles the item first. Only items it leaves unhandled are matched here,
        // and any id other than home reports false.
        boolean superResult_ = super.onOptionsItemSelected(item);
        if (!superResult_) {
            int itemId_ = item.getItemId();
            switch (itemId_) {
                case android.R.id.home:
                    onUpMenuItemSelected();
                    break;
                default:
                    result_ = false;
                    break;
            }
        }
        return result_;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_.
        outState.putBoolean("loadMore", loadMore);
        outState.putBoolean("isAuthenticating", isAuthenticating);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            loadMore = savedInstanceState.getBoolean("loadMore");
            isAuthenticating = savedInstanceState.getBoolean("isAuthenticating");
        }
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            // The arguments start empty, and build attaches them to a new fragment.
            args_ = new Bundle();
        }

        public TwitterFriendsFragment build() {
            TwitterFriendsFragment_ fragment_ = new TwitterFriendsFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
