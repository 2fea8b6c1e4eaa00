/*
 * Find-friends screen: after view injection it titles the action bar, Up finishes the hosting
 * activity, and the Facebook and Twitter buttons each open their own friend list fragment through
 * BaseActivity.start.
 */
package by.obtevan.gifstory.ui.fragment.settings;

import android.widget.CheckBox;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.fragment.FacebookFriendsFragment_;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;
import by.obtevan.gifstory.ui.fragment.TwitterFriendsFragment_;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_find_friends)
public class FindFriendsFragment extends MessengerFragment {

    @ViewById(R.id.facebookCheckBox)
    CheckBox facebookCheckBox;

    @ViewById(R.id.twitterCheckBox)
    CheckBox twitterCheckBox;

    @ViewById(R.id.tumblrCheckBox)
    CheckBox tumblrCheckBox;

    @AfterViews
    void onInjected() {
        setupUi();
    }

    private void setupUi() {
        // Title is set only after injection, because the action bar setup runs from the
        // @AfterViews callback.
        setUpActionBar(R.string.find_friends_title);
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        // Up finishes the whole hosting activity instead of navigating to a parent screen.
        getActivity().finish();
    }

    @Click(R.id.findFacebookFriendsButton)
    void onFindFacebookFriendsButtonClick() {
        // Each button starts a separate screen hosted by BaseActivity with the generated fragment
        // class.
        BaseActivity.start(this, FacebookFriendsFragment_.class);
    }

    @Click(R.id.findTwitterFriendsButton)
    void onFindTwitterFriendsButtonClick() {
        BaseActivity.start(this, TwitterFriendsFragment_.class);
    }
}
