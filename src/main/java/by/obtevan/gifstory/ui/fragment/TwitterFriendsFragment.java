/*
 * Lists the logged-in user's Twitter friends with follow and unfollow actions, and pages more
 * results in as the list scrolls. onStart chooses one of three paths: show a load that is already
 * running, load the first page, or start Twitter OAuth when no token and secret are stored.
 * loadFriends sends a request through the messenger, onRequestSuccess hands the page to
 * bindFriends, and onRequestFinish stops the refresh indicator. loadMore and isAuthenticating
 * survive recreation through saved instance state, and the list's loading row asks for further
 * pages through onListViewProgressShown.
 */
package by.obtevan.gifstory.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.model.LinkedUser;
import by.obtevan.gifstory.transport.request.user.FindTwitterFriendsRequest;
import by.obtevan.gifstory.transport.response.LinkedUsersResponse;
import by.obtevan.gifstory.ui.OAuthActivity;
import by.obtevan.gifstory.ui.ProfileActivity;
import by.obtevan.gifstory.ui.adapter.LinkedUsersAdapter;
import by.obtevan.gifstory.ui.fragment.account.TwitterOAuthFragment_;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.ui.list.ProgressedMutableListAdapter;
import com.danikula.android.garden.utils.UiUtils;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

@EFragment(R.layout.fragment_twitter_friends)
public class TwitterFriendsFragment extends MessengerFragment
        implements AdapterView.OnItemClickListener, LinkedUsersAdapter.FollowingListener, PullToRefreshAttacher.OnRefreshListener, ProgressedMutableListAdapter.OnProgressShownListener {

    @ViewById(R.id.twitterFriendsListView)
    ListView friendsListView;

    @ViewById(android.R.id.empty)
    View emptyView;

    private LinkedUsersAdapter friendsAdapter;
    private Settings settings;

    /**
     * Whether the pending request is for a follow-on page. bindFriends reads it to choose between
     * appending and replacing, so it must be set before the request is sent.
     */
    @InstanceState
    boolean loadMore;

    /**
     * Set when OAuth is launched. If the fragment starts again and still has no credentials,
     * authentication did not produce them, and the activity is closed instead of launching OAuth
     * again.
     */
    @InstanceState
    boolean isAuthenticating;

    @AfterViews
    void onInjected() {
        settings = AppService.getSettings(this);
        setupUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A request that is still running is only shown through the spinner and is not sent again.
        boolean areFriendsLoading = isAnyRequestSubmitted(FindTwitterFriendsRequest.class);
        if (areFriendsLoading) {
            setRefreshing(true);
        } else {
            // With credentials present, the flag is cleared so that a later loss of credentials
            // starts OAuth again. The first page is fetched only when nothing is shown yet, so
            // returning to the screen keeps the pages already loaded.
            if (settings.areTwitterTokenAndSecretExist()) {
                isAuthenticating = false;
                if (friendsAdapter.isEmpty()) {
                    loadFriends(false);
                }
            } else {
                // A second start without credentials after OAuth was launched closes the screen
                // rather than looping back into authentication.
                if (isAuthenticating) {
                    getActivity().finish();
                } else {
                    isAuthenticating = true;
                    OAuthActivity.startAuthentication(getActivity(), TwitterOAuthFragment_.class);
                }
            }
        }
    }

    private void setupUi() {
        setUpActionBar(R.string.find_friends_twitter_title);
        friendsAdapter = new LinkedUsersAdapter(getActivity());
        friendsAdapter.setFollowingListener(this);
        friendsListView.setAdapter(friendsAdapter);
        addRefreshableView(friendsListView, this);
        friendsListView.setOnItemClickListener(this);
        friendsAdapter.setOnLoadingProgressShownListener(this);
    }


    /**
     * Only a first-page load shows the pull-to-refresh indicator; later pages rely on the list's
     * own loading row. The offset is the number of users already held, so 25 shown gives offset
     * 25, while a reload always starts at 0.
     */
    private void loadFriends(boolean loadMore) {
        if (!loadMore) {
            setRefreshing(true);
        }
        this.loadMore = loadMore;
        int offset = loadMore ? friendsAdapter.getObjects().size() : 0;
        String twitterToken = settings.getTwitterToken();
        String twitterSecret = settings.getTwitterSecret();
        long userId = Session.get(this).getLoggedInUserId();
        getMessenger().findTwitterFriends(userId, offset, twitterToken, twitterSecret);
    }

    @Override
    protected void onRequestSuccess(Request request, Object data) {
        if (request.isSame(FindTwitterFriendsRequest.class)) {
            List<LinkedUser> friendsList = ((LinkedUsersResponse) data).getUsers();
            bindFriends(friendsList);
        }
    }

    @Override
    protected void onRequestFinish(Request request) {
        // This runs after success or failure, so the refresh indicator is cleared either way.
        if (request.isSame(FindTwitterFriendsRequest.class)) {
            setRefreshing(false);
        }
    }

    /**
     * For a first page the adapter is emptied, so the result replaces what was shown. For a later
     * page the users already held are inserted ahead of the new ones in the response list itself,
     * so 25 held plus 25 received gives 50 in order. The empty view is shown only when the
     * combined list is empty.
     */
    private void bindFriends(List<LinkedUser> friendsList) {
        if (!loadMore) {
            friendsAdapter.clear();
        }
        friendsList.addAll(0, friendsAdapter.getObjects());
        friendsAdapter.setObjects(friendsList, LinkedUser.Direction.FOLLOWING, false);
        UiUtils.setVisibility(friendsAdapter.getObjects().isEmpty(), emptyView);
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
        // The adapter's row id is passed as the profile id.
        ProfileActivity.start(getActivity(), id);
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the messenger to reload the feed every time this fragment is destroyed, whether or
        // not any follow changed.
        getMessenger().reloadFeed();
    }

    @Override
    public void onRefreshStarted(View view) {
        // Without stored credentials a pull is stopped at once, so the indicator does not keep
        // spinning.
        if (settings.areTwitterTokenAndSecretExist()) {
            loadFriends(false);
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void onListViewProgressShown(ListAdapter adapter, boolean isLastPage, boolean isAdapterEmpty) {
        // Each time the list's loading row appears, the next page is requested at the current-size
        // offset, unless the last page is in or a page is still loading.
        if (!isLastPage && !isAnyRequestSubmitted(FindTwitterFriendsRequest.class)) {
            loadFriends(true);
        }
    }

}
