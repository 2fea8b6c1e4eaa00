/*
 * Shows a user's profile screen: an info view above four tabbed lists holding the user's photos,
 * followers, followings and liked photos. The user comes from a user id argument, a nickname
 * argument or, with neither, the logged-in session user. Each list is first read from local
 * storage on a background thread; an empty result starts a server request through the messenger,
 * and a successful request makes the list be re-read from storage and bound on the UI thread. One
 * profile info view is moved into the header of whichever tab's list is visible. Each photo tab
 * swaps between a grid adapter and a single-column detail adapter that share the same data. Paging
 * offsets come from the bound item counts.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.event.PhotoActionEvent;
import by.obtevan.gifstory.model.LinkedUser;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.request.PostCommentRequest;
import by.obtevan.gifstory.transport.request.like.LikeDislikeRequest;
import by.obtevan.gifstory.transport.request.photo.LikedPhotosRequest;
import by.obtevan.gifstory.transport.request.photo.PhotoRequest;
import by.obtevan.gifstory.transport.request.photo.UserPhotosRequest;
import by.obtevan.gifstory.transport.request.user.EditProfileRequest;
import by.obtevan.gifstory.transport.request.user.FollowersRequest;
import by.obtevan.gifstory.transport.request.user.FollowingsRequest;
import by.obtevan.gifstory.transport.request.user.UserByIdRequest;
import by.obtevan.gifstory.transport.request.user.UserByNicknameRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.ProfileActivity;
import by.obtevan.gifstory.ui.adapter.LinkedUsersAdapter;
import by.obtevan.gifstory.ui.adapter.PhotoListViewAdapter;
import by.obtevan.gifstory.ui.adapter.PhotosAdapter;
import by.obtevan.gifstory.ui.fragment.account.SignUpFragment;
import by.obtevan.gifstory.ui.fragment.account.SignUpFragment_;
import by.obtevan.gifstory.ui.fragment.settings.SettingsFragment_;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.support.OnActivityRestartListener;
import by.obtevan.gifstory.ui.view.GridModeSwitcher;
import by.obtevan.gifstory.ui.view.GridModeSwitcher_;
import by.obtevan.gifstory.ui.view.ProfileInfoView;
import by.obtevan.gifstory.ui.view.ProfileInfoView_;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.ui.list.ProgressedMutableListAdapter;
import com.danikula.android.garden.utils.Bundles;
import com.danikula.android.garden.utils.UiUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import de.greenrobot.event.EventBus;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends MessengerFragment implements ProfileInfoView.OnEventsListener,
        PullToRefreshAttacher.OnRefreshListener, AdapterView.OnItemClickListener, LinkedUsersAdapter.FollowingListener, GridModeSwitcher.OnModeChangeListener, OnActivityRestartListener, PhotoListViewAdapter.OnProgressShownListener, ProgressedMutableListAdapter.OnProgressShownListener {

    /**
     * Page size for follower and following requests and for their has-more test; the photo tabs
     * use their grid adapter's own page size instead.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Argument keys; if neither key is present, onInjected treats the screen as the logged-in
     * user's own profile.
     */
    private static final String ARGUMENT_USER_ID = "userId";
    private static final String ARGUMENT_NICKNAME = "nickname";

    /**
     * Zero means the id is not yet known (see isIdKnown). It is set from the arguments, from the
     * session user, or by bindUser once a user looked up by nickname arrives.
     */
    @FragmentArg(ARGUMENT_USER_ID)
    long userId;
    /**
     * Used only while the id is unknown, to find the user in storage or request it by nickname.
     */
    @FragmentArg(ARGUMENT_NICKNAME)
    String nickname;

    /**
     * Its children are shown one at a time by index in changeTab, so their order must match the
     * Tab enum order.
     */
    @ViewById(R.id.tabsContent)
    ViewGroup tabsContent;

    @ViewById(R.id.userPhotosListView)
    ListView userPhotosListView;

    @ViewById(R.id.followersListView)
    ListView followersListView;

    @ViewById(R.id.followingsListView)
    ListView followingsListView;

    @ViewById(R.id.likesListView)
    ListView likesListView;

    /**
     * Index into Tab.values(), into headers and into the children of tabsContent. It is kept in
     * the saved state so a recreated screen reopens the same tab.
     */
    @InstanceState
    int activeTabIndex;

    /**
     * Saved with the instance state, recomputed in onInjected and again in bindUser by comparing
     * ids with the session user.
     */
    @InstanceState
    boolean isMyProfile;

    /**
     * Header rows of the two photo lists; their single mode decides which adapter the list shows
     * and whether animation plays.
     */
    private GridModeSwitcher userStoriesGridModeSwitcher;
    private GridModeSwitcher likesGridModeSwitcher;

    /**
     * Each photo tab has a grid adapter and a detail adapter. Both receive the same list in the
     * bind methods, but only one is set on the ListView at a time (see onModeChanged).
     */
    private PhotoListViewAdapter userPhotosAdapter;
    private PhotosAdapter userPhotosDetailAdapter;

    private PhotoListViewAdapter likesAdapter;
    private PhotosAdapter likesDetailAdapter;

    private LinkedUsersAdapter followersAdapter;
    private LinkedUsersAdapter followingsAdapter;

    /**
     * One FrameLayout per list, added in setupUi order (photos, followers, followings, likes),
     * which matches the Tab ordinals; changeTab moves the profile info view into the entry for the
     * active tab.
     */
    private List<ViewGroup> headers;

    private Storage storage;
    private ProfileInfoView profileInfoView;

    /**
     * Opens another user's profile by id.
     */
    public static Fragment newInstance(long userId) {
        Bundle args = Bundles.newLongValueBundle(ARGUMENT_USER_ID, userId);
        return newInstance(args);
    }

    /**
     * Opens a profile by nickname; the id stays 0 until the user is found in storage or loaded.
     */
    public static Fragment newInstance(String nickname) {
        Bundle args = Bundles.newStringValueBundle(ARGUMENT_NICKNAME, nickname);
        return newInstance(args);
    }

    public static Fragment newInstance(Bundle arguments) {
        // The generated subclass is instantiated, so the annotation-driven injection and argument
        // binding run.
        Fragment fragment = new ProfileFragment_();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Runs once the views are injected. Storage must be set and setupUi must run before any
     * bindUser call, since bindUser uses the info view and the switchers. When a nickname-only
     * user is not in storage, the id stays 0 here and the list loading is deferred until the
     * nickname request succeeds in onRequestSuccess.
     */
    @AfterViews
    void onInjected() {
        storage = AppService.getStorage(this);
        Bundle args = getArguments();
        isMyProfile = args == null || (!args.containsKey(ARGUMENT_USER_ID) && !args.containsKey(ARGUMENT_NICKNAME));
        setupUi();
        if (isMyProfile) {
            User user = AppService.getSession(this).getLoggedInUser();
            userId = user.getId();
            bindUser(user);
        } else {
            bindOrLoadUser();
        }
        if (isIdKnown()) {
            bindOrLoadData();
        }
    }

    @Override
    public void onStart() {
        // Registration is paired with the unregister in onStop, so photo action events are only
        // handled while the screen is started.
        super.onStart();
        EventBus.getDefault().register(this, PhotoActionEvent.class);
        // The session user is bound again so that changes made to it while the screen was stopped
        // are shown.
        if (isMyProfile) {
            bindUser(Session.get(this).getLoggedInUser());
        }
        // Images released in onStop are redrawn by refreshing the adapters that released them.
        if (userPhotosAdapter.isImagesReleased()) {
            userPhotosAdapter.notifyDataSetChanged();
        }
        if (likesAdapter.isImagesReleased()) {
            likesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Both grid adapters drop their images while the screen is not visible; onStart redraws
        // them.
        userPhotosAdapter.releaseImages();
        likesAdapter.releaseImages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the two detail adapters are told about the pause; the grid adapters are handled in
        // onStop.
        userPhotosDetailAdapter.onUiPaused();
        likesDetailAdapter.onUiPaused();
    }

    @Override
    public void onActivityRestart() {
        // Only the photo lists are reloaded, from storage or from the server if storage is empty.
        bindOrLoadUserPhotos();
        bindOrLoadLikedPhotos();
    }

    private void setupUi() {
        // The up button is shown only for someone else's profile.
        setUpActionBar(R.string.profile_title, !isMyProfile);
        headers = Lists.newArrayList();

        profileInfoView = ProfileInfoView_.build(getActivity());
        profileInfoView.setListener(this);

        // The call order fixes the order of headers, which must match the Tab ordinals; changeTab
        // comes last because it needs the headers and all adapters.
        setupUserPhotos();
        setupFollowers();
        setupFollowings();
        setupLikes();

        changeTab(activeTabIndex);
    }

    private void setupLikes() {
        // The pull-to-refresh header FrameLayout is added first, so the profile info sits above
        // the grid mode switcher.
        setupPullToRefreshView(likesListView);

        likesGridModeSwitcher = GridModeSwitcher_.build(getActivity());
        likesGridModeSwitcher.setOnModeChangeListener(this);
        // Headers are added before setAdapter, which older ListView versions require.
        likesListView.addHeaderView(likesGridModeSwitcher);

        likesAdapter = new PhotoListViewAdapter(getActivity());
        likesAdapter.setOnLoadingProgressShownListener(this);
        likesListView.setAdapter(likesAdapter);

        // Built against the list but not set on it; onModeChanged installs it when single-column
        // mode is chosen.
        likesDetailAdapter = new PhotosAdapter(getActivity(), likesListView);
        likesDetailAdapter.setOnLoadingProgressShownListener(this);
    }

    private void setupFollowings() {
        setupPullToRefreshView(followingsListView);
        // Followers and followings need no mode switcher; row clicks open the clicked user's
        // profile.
        followingsAdapter = new LinkedUsersAdapter(getActivity());
        followingsListView.setAdapter(followingsAdapter);
        followingsAdapter.setFollowingListener(this);
        followingsAdapter.setOnLoadingProgressShownListener(this);
        followingsListView.setOnItemClickListener(this);
    }

    private void setupFollowers() {
        setupPullToRefreshView(followersListView);
        followersAdapter = new LinkedUsersAdapter(getActivity());
        followersListView.setAdapter(followersAdapter);
        followersAdapter.setFollowingListener(this);
        followersAdapter.setOnLoadingProgressShownListener(this);
        followersListView.setOnItemClickListener(this);
    }

    private void setupUserPhotos() {
        setupPullToRefreshView(userPhotosListView);

        userStoriesGridModeSwitcher = GridModeSwitcher_.build(getActivity());
        userStoriesGridModeSwitcher.setOnModeChangeListener(this);
        userPhotosListView.addHeaderView(userStoriesGridModeSwitcher);

        userPhotosAdapter = new PhotoListViewAdapter(getActivity());
        userPhotosAdapter.setOnLoadingProgressShownListener(this);
        userPhotosListView.setAdapter(userPhotosAdapter);

        userPhotosDetailAdapter = new PhotosAdapter(getActivity(), userPhotosListView);
        userPhotosDetailAdapter.setOnLoadingProgressShownListener(this);
    }

    private void changeTab(int tabIndex) {
        // Both animations are paused first, and then at most the visible photo tab in single mode
        // is resumed below.
        userPhotosDetailAdapter.pauseAnimation();
        likesDetailAdapter.pauseAnimation();
        activeTabIndex = tabIndex;

        // the profile info header is moved into the header of the active tab's list
        profileInfoView.setActiveTab(tabIndex);
        // A view can have only one parent, so the info view is detached from the previous tab's
        // header before being added to the new one.
        ViewGroup oldInfoViewParent = (ViewGroup) profileInfoView.getParent();
        if (oldInfoViewParent != null) {
            oldInfoViewParent.removeView(profileInfoView);
        }
        ViewGroup newInfoViewParent = headers.get(tabIndex);
        newInfoViewParent.addView(profileInfoView);

        for (int i = 0; i < tabsContent.getChildCount(); i++) {
            UiUtils.setVisibility(i == tabIndex, tabsContent.getChildAt(i));
        }

        // The indicator shows whether a request of the new tab's type is still in flight. For
        // example, switching to FOLLOWERS while a FollowersRequest runs turns it on.
        Tab tab = Tab.indexOf(tabIndex);
        setRefreshing(isAnyRequestSubmitted(tab.requestClass));

        // For example, switching to LIKES with likes in single mode leaves the photos animation
        // paused and resumes the likes one.
        playOrPauseAnimation(userPhotosDetailAdapter, isActiveTab(Tab.PHOTOS) && userStoriesGridModeSwitcher.isSingleMode());
        playOrPauseAnimation(likesDetailAdapter, isActiveTab(Tab.LIKES) && likesGridModeSwitcher.isSingleMode());
    }

    private void setupPullToRefreshView(ListView listView) {
        // This FrameLayout becomes the holder for the profile info view when this list's tab is
        // active.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        headers.add(frameLayout);
        listView.addHeaderView(frameLayout);
        // The list's parent must be a PullToRefreshLayout, otherwise the cast fails.
        addRefreshableView((PullToRefreshLayout) listView.getParent(), this);
    }

    /**
     * Each call runs on a background thread and needs a known userId.
     */
    private void bindOrLoadData() {
        bindOrLoadUserPhotos();
        bindOrLoadFollowers();
        bindOrLoadFollowings();
        bindOrLoadLikedPhotos();
    }

    private void bindUser(User user) {
        userId = user.getId();
        // A profile opened by the id or nickname of the logged-in user is therefore also treated
        // as the user's own.
        isMyProfile = userId == AppService.getSession(this).getLoggedInUser().getId();
        profileInfoView.bindUser(user, isMyProfile);
        String storiesCount = getString(R.string.profile_stories_count, user.getPhotoCount());
        userStoriesGridModeSwitcher.setLabel(storiesCount);
        String likesCount = getString(R.string.profile_stories_count, user.getLikesCount());
        likesGridModeSwitcher.setLabel(likesCount);
    }

    /**
     * A stored user is bound directly; otherwise it is requested by id if known, or else by
     * nickname.
     */
    private void bindOrLoadUser() {
        Optional<User> optionalUser = getUser();
        if (optionalUser.isPresent()) {
            bindUser(optionalUser.get());
        } else if (isIdKnown()) {
            getMessenger().loadUser(userId, false);
        } else {
            getMessenger().loadUser(nickname);
        }
    }

    private Optional<User> getUser() {
        // The id takes precedence over the nickname whenever it is non-zero.
        return isIdKnown() ? storage.getUser(userId) : storage.getUser(nickname);
    }

    /**
     * Storage is read off the UI thread. An empty result requests the first page; otherwise
     * binding is posted to the UI thread through bindUserPhotos.
     */
    @Background
    void bindOrLoadUserPhotos() {
        List<Photo> userPhotos = storage.getUserPhotos(userId);
        if (userPhotos.isEmpty()) {
            loadUserPhotos(false);
        } else {
            bindUserPhotos(userPhotos);
        }
    }

    @Background
    void bindOrLoadFollowers() {
        List<LinkedUser> followers = storage.getFollowers(userId);
        if (followers.isEmpty()) {
            loadFollowers(false);
        } else {
            bindUserFollowers(followers);
        }
    }

    @Background
    void bindOrLoadFollowings() {
        List<LinkedUser> followings = storage.getFollowings(userId);
        if (followings.isEmpty()) {
            loadFollowings(false);
        } else {
            bindUserFollowings(followings);
        }
    }

    @Background
    void bindOrLoadLikedPhotos() {
        List<Photo> likedPhotos = storage.getLikedByUserPhotos(userId);
        if (likedPhotos.isEmpty()) {
            loadLikedPhotos(false);
        } else {
            bindLikedPhotos(likedPhotos);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // Without an id nothing can be requested, so the indicator is stopped at once.
        if (!isIdKnown()) {
            setRefreshing(false);
            return;
        }
        // Every pull also reloads the user info, then the pulled list restarts from offset 0.
        loadUserInfo();
        if (view == userPhotosListView) {
            loadUserPhotos(false);
        } else if (view == followersListView) {
            loadFollowers(false);
        } else if (view == followingsListView) {
            loadFollowings(false);
        } else if (view == likesListView) {
            loadLikedPhotos(false);
        } else {
            // Only the four lists given to setupPullToRefreshView can start a refresh.
            throw new IllegalArgumentException("Undefined PullToRefreshBase view " + view);
        }
    }

    /**
     * A grid adapter showing its loading row at the end asks for the next page.
     */
    @Override
    public void onListViewProgressShown(PhotoListViewAdapter adapter) {
        if (adapter == userPhotosAdapter) {
            loadUserPhotos(true);
        } else if (adapter == likesAdapter) {
            loadLikedPhotos(true);
        }
    }

    /**
     * The same next-page request for the follower lists and the detail photo adapters; the page
     * flags are not used.
     */
    @Override
    public void onListViewProgressShown(ListAdapter adapter, boolean isLastPage, boolean isAdapterEmpty) {
        if (adapter == followersAdapter) {
            loadFollowers(true);
        } else if (adapter == followingsAdapter) {
            loadFollowings(true);
        } else if (adapter == userPhotosDetailAdapter) {
            loadUserPhotos(true);
        } else if (adapter == likesDetailAdapter) {
            loadLikedPhotos(true);
        }
    }

    /**
     * Both photo lists are re-read from storage and bound, without any server request.
     */
    @Background
    void updatePhotosLists() {
        List<Photo> likedPhotos = storage.getLikedByUserPhotos(userId);
        bindLikedPhotos(likedPhotos);
        List<Photo> userPhotos = storage.getUserPhotos(userId);
        bindUserPhotos(userPhotos);
    }

    private void loadUserPhotos(boolean loadMore) {
        // The indicator is turned on only for a full reload of the visible tab; next-page loads
        // show the adapter's own progress row.
        setRefreshingIfReloading(!loadMore && isActiveTab(Tab.PHOTOS));
        // The offset is the number of photos already bound, for example 40 after two pages of 20,
        // or 0 for a reload. The grid adapter's count is used even when the detail adapter
        // triggers the load, since both hold the same list.
        int offset = loadMore ? userPhotosAdapter.getPhotosCount() : 0;
        getMessenger().loadUserPhotos(userId, userPhotosAdapter.getPageSize(), offset);
    }

    private void loadFollowers(boolean loadMore) {
        setRefreshingIfReloading(!loadMore && isActiveTab(Tab.FOLLOWERS));
        // For example, with 20 followers shown, the next page starts at offset 20.
        int offset = loadMore ? followersAdapter.getObjects().size() : 0;
        getMessenger().loadFollowers(userId, PAGE_SIZE, offset);
    }

    private void loadFollowings(boolean loadMore) {
        setRefreshingIfReloading(!loadMore && isActiveTab(Tab.FOLLOWINGS));
        int offset = loadMore ? followingsAdapter.getObjects().size() : 0;
        getMessenger().loadFollowings(userId, PAGE_SIZE, offset);
    }

    private void loadLikedPhotos(boolean loadMore) {
        setRefreshingIfReloading(!loadMore && isActiveTab(Tab.LIKES));
        int offset = loadMore ? likesAdapter.getPhotosCount() : 0;
        getMessenger().loadLikePhotos(userId, likesAdapter.getPageSize(), offset);
    }

    private boolean isActiveTab(Tab tab) {
        return Tab.indexOf(activeTabIndex).equals(tab);
    }

    /**
     * Only turns the indicator on; onRequestFinish turns it off.
     */
    private void setRefreshingIfReloading(boolean isReloading) {
        if (isReloading) {
            setRefreshing(true);
        }
    }

    private void loadUserInfo() {
        // The second argument passes whether this is the user's own profile.
        if (isIdKnown()) {
            getMessenger().loadUser(userId, isMyProfile);
        }
    }

    @UiThread
    void bindUserPhotos(List<Photo> photos) {
        // Results arrive asynchronously, so nothing is bound once the activity has gone or is
        // finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Only whole pages mean that more items may be loaded: with a page size of 20, 40
            // photos give true, while 45, 15 or 0 give false.
            int pageSize = userPhotosAdapter.getPageSize();
            // only whole pages mean that more items may be loaded
            boolean hasMore = photos.size() >= pageSize && photos.size() % pageSize == 0;
            userPhotosAdapter.setObjects(photos, hasMore);
            // The detail adapter gets the same list and flag, so switching modes keeps both views
            // in step.
            userPhotosDetailAdapter.setObjects(photos, hasMore);
        }
    }

    @UiThread
    void bindUserFollowers(List<LinkedUser> followers) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Same whole-page rule with PAGE_SIZE: 20 or 60 followers mean more may exist, 19 or
            // 21 do not.
            boolean hasMore = followers.size() >= PAGE_SIZE && followers.size() % PAGE_SIZE == 0;
            // The direction tells the shared LinkedUsersAdapter which relation these rows
            // describe.
            followersAdapter.setObjects(followers, LinkedUser.Direction.FOLLOWER, hasMore);
        }
    }

    @UiThread
    void bindUserFollowings(List<LinkedUser> followings) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            boolean hasMore = followings.size() >= PAGE_SIZE && followings.size() % PAGE_SIZE == 0;
            followingsAdapter.setObjects(followings, LinkedUser.Direction.FOLLOWING, hasMore);
        }
    }

    @UiThread
    void bindLikedPhotos(List<Photo> photos) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Same whole-page rule as bindUserPhotos, using the user photos grid adapter's page
            // size.
            int pageSize = userPhotosAdapter.getPageSize();
            boolean hasMore = photos.size() >= pageSize && photos.size() % pageSize == 0;
            likesAdapter.setObjects(photos, hasMore);
            likesDetailAdapter.setObjects(photos, hasMore);
        }
    }

    /**
     * After a successful request the list is read from storage rather than taken from the request
     * result.
     */
    @Background
    void readUserPhotosAndBind() {
        List<Photo> userPhotos = storage.getUserPhotos(userId);
        bindUserPhotos(userPhotos);
    }

    @Background
    void readFollowersAndBind() {
        List<LinkedUser> userFollowers = storage.getFollowers(userId);
        bindUserFollowers(userFollowers);
    }

    @Background
    void readFollowingsAndBind() {
        List<LinkedUser> followings = storage.getFollowings(userId);
        bindUserFollowings(followings);
    }

    @Background
    void readLikedPhotosAndBind() {
        List<Photo> likedPhotos = storage.getLikedByUserPhotos(userId);
        bindLikedPhotos(likedPhotos);
    }

    @Override
    protected void onRequestFinish(Request request) {
        // The indicator is cleared only when the finished request matches the active tab. For
        // example, a followers request ending while the photos tab is active leaves it on.
        if (Tab.isMatch(request, activeTabIndex)) {
            setRefreshing(false);
        }
    }

    @Override
    protected void onRequestSuccess(Request request, Object result) {
        // Dispatch is by request class; each list request is followed by a fresh storage read and
        // bind.
        if (request.isSame(UserPhotosRequest.class)) {
            readUserPhotosAndBind();
        } else if (request.isSame(FollowersRequest.class)) {
            readFollowersAndBind();
        } else if (request.isSame(FollowingsRequest.class)) {
            readFollowingsAndBind();
        } else if (request.isSame(LikedPhotosRequest.class)) {
            readLikedPhotosAndBind();
        } else if (request.isSame(EditProfileRequest.class)) {
            Dialogs.showCrouton(this, R.string.edit_profile_profile_updated);
        } else if (request.isSame(PhotoRequest.class)) {
            // Any photo request success re-reads both photo lists.
            updatePhotosLists();
        } else if (request.isSame(UserByIdRequest.class)) {
            Optional<User> userOptional = storage.getUser(userId);
            if (userOptional.isPresent()) {
                bindUser(userOptional.get());
            }
        } else if (request.isSame(UserByNicknameRequest.class)) {
            Optional<User> userOptional = storage.getUser(nickname);
            if (userOptional.isPresent()) {
                bindUser(userOptional.get());
                bindOrLoadData();
            }
        }
    }

    @Override
    protected void onRequestError(Request request) {
        // On a failed like or dislike, the detail adapters are redrawn so they show the state held
        // in their data again.
        if (request.isSame(LikeDislikeRequest.class)) {
            userPhotosDetailAdapter.notifyDataSetChanged();
            likesDetailAdapter.notifyDataSetChanged();
        } else if (request.isSame(PostCommentRequest.class)) {
            // On a failed comment post, both photo lists are re-read from storage.
            updatePhotosLists();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The camera and settings menu appears only on the user's own profile.
        if (isMyProfile) {
            inflater.inflate(R.menu.profile, menu);
        }
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

    @OptionsItem(R.id.action_camera)
    void onCameraMenuItemSelected() {
        CameraFragment.startInActivity(getActivity());
    }

    @OptionsItem(R.id.action_settings)
    void onSettingsMenuItemSelected() {
        BaseActivity.start(this, SettingsFragment_.class);
    }

    @Override
    public void onTabChanged(int tabIndex) {
        changeTab(tabIndex);
    }

    @Override
    public void onEditProfileButtonClick() {
        // Guests are sent to sign-up instead of the profile editor.
        boolean isGuest = AppService.getSession(this).isLoggedInAsGuest();
        if (isGuest) {
            Bundle args = SignUpFragment.createArguments(true);
            BaseActivity.start(this, SignUpFragment_.class, args);
        } else {
            BaseActivity.start(this, ProfileEditFragment_.class);
        }
    }

    @Override
    public void onFollowButtonClick(boolean isChecked) {
        // Follows or unfollows the profile's user according to the button's new checked state.
        if (isChecked) {
            follow(userId);
        } else {
            unfollow(userId);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id supplied by the adapter is opened as the user id of a new profile screen. The
        // header row, holding the profile info, has no user.
        if (position >= ((ListView) parent).getHeaderViewsCount()) {
            ProfileActivity.start(getActivity(), id);
        }
    }

    /**
     * Installs the adapter matching the chosen mode. Detail animation plays whenever single mode
     * is chosen, without checking whether the tab is visible.
     */
    @Override
    public void onModeChanged(GridModeSwitcher switcher, boolean isSingleColumnMode) {
        if (switcher == userStoriesGridModeSwitcher) {
            userPhotosListView.setAdapter(isSingleColumnMode ? userPhotosDetailAdapter : userPhotosAdapter);
            playOrPauseAnimation(userPhotosDetailAdapter, isSingleColumnMode);
        } else if (switcher == likesGridModeSwitcher) {
            likesListView.setAdapter(isSingleColumnMode ? likesDetailAdapter : likesAdapter);
            playOrPauseAnimation(likesDetailAdapter, isSingleColumnMode);
        } else {
            throw new IllegalArgumentException("Undefined switcher " + switcher);
        }
    }

    private void playOrPauseAnimation(PhotosAdapter adapter, boolean play) {
        if (play) {
            adapter.resumeAnimation();
        } else {
            adapter.pauseAnimation();
        }
    }

    /**
     * Ordinal order must match the tab indexes, the headers list and the children of tabsContent.
     * Each tab's request class is used to tell which in-flight or finished request belongs to it.
     */
    private enum Tab {

        PHOTOS(UserPhotosRequest.class),
        FOLLOWERS(FollowersRequest.class),
        FOLLOWINGS(FollowingsRequest.class),
        LIKES(LikedPhotosRequest.class);

        private Class<? extends Request> requestClass;

        Tab(Class<? extends Request> requestClass) {
            this.requestClass = requestClass;
        }

        /**
         * True when the request is of the tab's request class.
         */
        public static boolean isMatch(Request request, Tab tab) {
            return request.isSame(tab.requestClass);
        }

        public static boolean isMatch(Request request, int tabIndex) {
            return isMatch(request, indexOf(tabIndex));
        }

        /**
         * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
         */
        private static Tab indexOf(int tabIndex) {
            return Tab.values()[tabIndex];
        }

    }

    /**
     * Used by both follower adapters and by the profile follow button.
     */
    @Override
    public void follow(long userId) {
        getMessenger().follow(userId);
    }

    @Override
    public void unfollow(long userId) {
        getMessenger().unfollow(userId);
    }

    /**
     * Zero is treated as no id.
     */
    private boolean isIdKnown() {
        return userId != 0;
    }

    /**
     * Called by EventBus while registered between onStart and onStop. A reported photo is removed
     * only from the user photos detail adapter; other actions are ignored.
     */
    private void onEvent(PhotoActionEvent event) {
        if (event.action == PhotoActionEvent.Action.REPORT) {
            long photoId = event.photo.getId();
            userPhotosDetailAdapter.removePhoto(photoId);
        }
    }

}
