/*
 * Lists the logged-in user's Facebook friends as LinkedUser rows, from which the user can follow,
 * unfollow or open a profile. After views are injected, onInjected sets up the adapter and
 * pull-to-refresh, then starts Facebook authentication. onAuthenticated triggers the first load,
 * and later pages load whenever the adapter shows its progress row. Requests go through the
 * messenger, and their answers arrive in onRequestSuccess and onRequestFinish. Between a request
 * and its answer, the loadMore field records whether the page replaces the list or extends it.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.model.LinkedUser;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.request.user.FindFacebookFriendsRequest;
import by.obtevan.gifstory.transport.response.LinkedUsersResponse;
import by.obtevan.gifstory.ui.ProfileActivity;
import by.obtevan.gifstory.ui.adapter.LinkedUsersAdapter;
import by.obtevan.gifstory.ui.fragment.account.FacebookAuthFragment;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.ui.list.ProgressedMutableListAdapter;
import com.danikula.android.garden.utils.UiUtils;
import com.facebook.Session;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

@EFragment
public class FacebookFriendsFragment extends FacebookAuthFragment implements AdapterView.OnItemClickListener,
        LinkedUsersAdapter.FollowingListener, PullToRefreshAttacher.OnRefreshListener,
        ProgressedMutableListAdapter.OnProgressShownListener {

    @ViewById(R.id.facebookFriendsListView)
    ListView friendsListView;

    @ViewById(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Set by each loadFriends call and read by bindFriends when the answer arrives, so it reflects
     * the most recent request; it is also kept across recreation.
     */
    @InstanceState
    boolean loadMore;

    private LinkedUsersAdapter friendsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent and returned unattached.
        return inflater.inflate(R.layout.fragment_facebook_friends, null);
    }

    @AfterViews
    void onInjected() {
        setUpActionBar(R.string.find_friends_facebook_title);
        setupUi();
        authenticateViaFacebook();
    }

    private void setupUi() {
        friendsAdapter = new LinkedUsersAdapter(getActivity());
        friendsAdapter.setFollowingListener(this);
        friendsListView.setAdapter(friendsAdapter);
        // The list's parent must be a PullToRefreshLayout, or this cast throws.
        addRefreshableView((PullToRefreshLayout) friendsListView.getParent(), this);
        friendsListView.setOnItemClickListener(this);
        friendsAdapter.setOnLoadingProgressShownListener(this);
    }

    /**
     * Passes true only when the logged-in user has no Facebook account linked yet.
     */
    private void authenticateViaFacebook() {
        User loggedInUser = AppService.getSession(getActivity()).getLoggedInUser();
        boolean hasFacebookAccount = loggedInUser.isHasFacebookAccount();
        authenticateViaFacebook(!hasFacebookAccount);
    }

    @Override
    protected void onAuthenticated(String fbToken) {
        loadFriends(false);
    }

    /**
     * The offset is the adapter's row count for a next page and 0 for a reload. For example, with
     * 30 friends shown, loadFriends(true) asks from offset 30. Only a reload shows the pull
     * indicator; paging is triggered by the adapter's own progress row.
     */
    private void loadFriends(boolean loadMore) {
        if (!loadMore) {
            setRefreshing(true);
        }
        this.loadMore = loadMore;
        int offset = loadMore ? friendsAdapter.getCount() : 0;
        String fbToken = Session.getActiveSession().getAccessToken();
        long userId = AppService.getSession(this).getLoggedInUser().getId();
        getMessenger().findFacebookFriends(userId, offset, fbToken);
    }

    @Override
    protected void onRequestSuccess(Request request, Object response) {
        if (request.isSame(FindFacebookFriendsRequest.class)) {
            List<LinkedUser> friendsList = ((LinkedUsersResponse) response).getUsers();
            bindFriends(friendsList);
        }
    }

    @Override
    protected void onRequestFinish(Request request) {
        if (request.isSame(FindFacebookFriendsRequest.class)) {
            // When the friends request finishes, both the initial progress bar and the pull
            // indicator are cleared.
            UiUtils.setVisibility(false, progressBar);
            setRefreshing(false);
        }
    }

    /**
     * On a reload the adapter is cleared first, so prepending its objects adds nothing. On a next
     * page the existing rows are placed in front of the received ones: 20 shown plus 10 received
     * gives 30 rows, old first. The received list itself is modified.
     */
    private void bindFriends(List<LinkedUser> friendsList) {
        if (!loadMore) {
            friendsAdapter.clear();
        }
        friendsList.addAll(0, friendsAdapter.getObjects());
        friendsAdapter.setObjects(friendsList, LinkedUser.Direction.FOLLOWING, false);
    }

    @Override
    public void follow(long userId) {
        getMessenger().follow(userId);
    }

    @Override
    public void unfollow(long userId) {
        getMessenger().unfollow(userId);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter's row id is used as the profile's user id.
        ProfileActivity.start(getActivity(), id);
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving this screen asks the messenger to reload the feed.
        getMessenger().reloadFeed();
    }

    @Override
    public void onRefreshStarted(View view) {
        // loadFriends reads the token from the active session, which needs a non-null session;
        // without one holding a non-empty token, the pull is simply cancelled.
        boolean isLoggedInInFb = Session.getActiveSession() != null &&
                !TextUtils.isEmpty(Session.getActiveSession().getAccessToken());
        if (!isLoggedInInFb) {
            setRefreshing(false);
        } else {
            loadFriends(false);
        }
    }

    @Override
    public void onListViewProgressShown(ListAdapter adapter, boolean isLastPage, boolean isAdapterEmpty) {
        loadFriends(true);
    }
}
