/*
 * End-to-end tests of the browsing screens against the test backend. Each test signs in as a
 * guest, creates other users with uploaded GIFs through friend, opens the main screen by way of
 * StartActivity, and checks both what the views show and what Storage holds. Views are driven as a
 * user would drive them: tab selection, clicks, half-screen scrolls, and touch sequences for pulls
 * and holds. The wait helpers poll until background loads land and the lists are laid out. The
 * tests read server.photos() and server.users() in upload and creation order to pick the expected
 * item, so a later index means a newer photo or user.
 */
package by.obtevan.gifstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.gif.Downloader;
import by.obtevan.gifstory.model.News;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.server.BackendServer;
import by.obtevan.gifstory.server.Data;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.photo.UserPhotosRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.MainActivity_;
import by.obtevan.gifstory.ui.ProfileActivity;
import by.obtevan.gifstory.ui.StartActivity;
import by.obtevan.gifstory.ui.adapter.PhotoListViewAdapter;
import by.obtevan.gifstory.ui.adapter.PhotosAdapter;
import by.obtevan.gifstory.ui.fragment.PhotoDetailsFragment;
import by.obtevan.gifstory.ui.view.PhotoView;
import by.obtevan.gifstory.utils.UriUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Browsing: the four tabs of the main screen, profiles, a photo's details and playing a GIF, with the paging,
 * storing and error rules they rest on. The guest browses what other users of the backend made.
 */
public class BrowseJobsTest extends AppTestBase {

    /**
     * The feed page size the tests rely on; friend(FEED_PAGE + 1) makes exactly one photo more
     * than the first page holds.
     */
    private static final int FEED_PAGE = 20;

    /** The feed shows the photos of followed users, newest first, and stores them. */
    @Test
    public void feed() throws Exception {
        signInAsGuest();
        // friend(2) creates a user with two photos; followLastUser follows the user just created.
        friend(2);
        Data.User friend = followLastUser();

        Activity main = openMain();
        ListView list = (ListView) main.findViewById(R.id.listView);
        waitForItems(list, 2);
        assertEquals(friend.nickname, text(list.getChildAt(0), R.id.authorTextView));
        // photos.get(1) is the later of the two uploads, so finding it first shows the
        // newest-first order.
        assertEquals(server.photos().get(1).id, ((Photo) list.getAdapter().getItem(0)).getId());
        assertEquals(2, storage().getFeed().size());

        // the feed's view goes with its tab and comes back with it; the uploader then holds the feed once
        selectTab(main, 1);
        selectTab(main, 0);
        // Reads the uploader's private listener list by reflection: after the tab round trip there
        // must be exactly one entry.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(AppService.getUploader(app), "onUploadingListeners")).size());
    }

    /** The main screen, recreated as after a rotation, shows the feed tab's content again. */
    @Test
    public void feedAfterRecreation() throws Exception {
        signInAsGuest();
        // The main screen is built directly here, without StartActivity. recreate() tears it down
        // and builds a new instance through the same controller, so main.get() is the recreated
        // screen.
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class, new Intent(app, MainActivity_.class)).setup();
        main.recreate();
        idleMainLooper();
        assertNotNull(main.get().findViewById(R.id.listView));
    }

    /**
     * Top photos in a grid, newest first; a tap on a cell opens that photo's details, which load the
     * comments made since the grid stored the photo.
     */
    @Test
    public void topPhotos() throws Exception {
        signInAsGuest();
        friend(2);
        Activity main = openMain();
        selectTab(main, 1);
        ListView grid = (ListView) main.findViewById(R.id.topPhotosListView);
        // Photos are counted rather than rows, because one grid row holds several photos.
        waitForGridPhotos(grid, 2);
        List<Photo> top = storage().getTopPhotos();
        assertEquals(server.photos().get(1).id, top.get(0).getId());
        assertEquals(server.photos().get(0).id, top.get(1).getId());

        // The comment is posted through the app's own client after the grid stored the photo, so
        // it can only appear once the details load from the server.
        AppService.getWebClient(app).postComment(top.get(1).getId(), "nice");
        ((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
        // The click above went to the second cell of the first grid row, which the assertion below
        // ties to top.get(1), the older photo.
        BaseActivity detailsScreen = (BaseActivity) startNextActivity();
        Fragment details = detailsScreen.getSupportFragmentManager().getFragments().get(0);
        assertEquals(top.get(1).getId(), details.getArguments().getLong("photoId"));
        // The expected line is the commenter's nickname, a space, then the comment.
        waitForText(detailsScreen.findViewById(R.id.photoView), R.id.lastCommentsTextView, guest().getNickName() + " nice");
    }

    /**
     * News of a comment, a follow and likes of two photos, one row; the person opens a profile, the
     * photo its details from the server.
     */
    @Test
    public void newsAndPhotoDetails() throws Exception {
        signInAsGuest();
        // Three guest photos: the friend likes all three and then unlikes the second, which leaves
        // two likes to be grouped in one row.
        for (int i = 0; i < 3; i++) {
            uploadGif(AppService.getWebClient(app), "mine", 1);
        }
        List<Data.Photo> photos = server.photos();
        long photoId = photos.get(0).id;
        WebClient friend = friend(0);
        friend.postComment(photoId, "nice");
        friend.follow(guest().getId());
        for (Data.Photo photo : photos) {
            friend.like(photo.id);
        }
        friend.unlike(photos.get(1).id);

        Activity main = openMain();
        selectTab(main, 2);
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Three rows: the grouped likes, the follow and the comment.
        waitForItems(list, 3);
        assertEquals(3, storage().getTimeline().size());
        assertEquals(app.getString(R.string.news_type_many_likes, 2), text(list.getChildAt(0), R.id.actionTextView));
        AdapterView<?> strip = (AdapterView<?>) list.getChildAt(0).findViewById(R.id.likesListView);
        // photos.get(2), liked last, comes before photos.get(0); photos.get(1) is missing because
        // it was unliked.
        assertEquals(photos.get(2).id, ((News.Photo) strip.getItemAtPosition(0)).getId());
        assertEquals(photos.get(0).id, ((News.Photo) strip.getItemAtPosition(1)).getId());
        assertEquals(2, strip.getAdapter().getCount());
        rowWithAction(list, R.string.news_type_following);
        // rowWithAction only searches rows that are laid out, so the list is scrolled until its
        // last row shows.
        showLastRow(list);
        View comment = rowWithAction(list, R.string.news_type_comment);
        assertEquals(lastUser().nickname, text(comment, R.id.personTextView));
        assertEquals("nice", text(comment, R.id.newsTextView));
        // A tap on the person opens the profile by a URI built from the commenter's id.
        comment.findViewById(R.id.personTextView).performClick();
        assertEquals(UriUtils.makeUserUri(lastUser().id), startNextActivity().getIntent().getData());

        // The right image opens the commented photo's details. The stored comment count of 1 at
        // the end shows that loading the details also updated the stored photo.
        comment.findViewById(R.id.rightImageView).performClick();
        PhotoView photoView = (PhotoView) startNextActivity().findViewById(R.id.photoView);
        waitForText(photoView, R.id.lastCommentsTextView, lastUser().nickname + " nice");
        assertEquals(guest().getNickName(), text(photoView, R.id.authorTextView));
        assertTrue(photoView.findViewById(R.id.likeButton).isEnabled());
        assertEquals(1, storage().getPhotoById(photoId).get().getCommentsCount());
    }

    /** Top photos, news and own stories read from storage as the main screen closes are not bound once it has gone. */
    @Test
    public void topNewsAndStoriesReadAfterTheScreenIsGoneAreDropped() throws Exception {
        signInAsGuest();
        friend(0).follow(guest().getId());
        uploadGif(AppService.getWebClient(app), "mine", 1);
        // The three loads run through the app's messenger first, so storage already holds rows for
        // each tab to read when the screen opens.
        AppService.getMessenger(app).loadFeaturesPhotos(20, 0);
        AppService.getMessenger(app).loadTimeline(50, true);
        AppService.getMessenger(app).loadUserPhotos(guest().getId(), 20, 0);
        waitFor("the stored top photos, news and stories", () -> !storage().getTopPhotos().isEmpty() && !storage().getTimeline().isEmpty()
                && !storage().getUserPhotos(guest().getId()).isEmpty());
        // All three tabs are opened while background reads are held back. The helper then runs the
        // reads and ends the screen before their results reach it.
        closeBeforeReadsArePosted(() -> {
            Activity main = openMain();
            selectTab(main, 1);
            selectTab(main, 2);
            selectTab(main, 3);
            return main;
        });
        // ShadowLog collects every log call of the run, so these checks see anything the three
        // fragments logged while handling the late results.
        assertTrue(ShadowLog.getLogsForTag("PhotosTopFragment_").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("NewsFragment_").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("ProfileFragment_").isEmpty());
    }

    /** The own profile shows the guest's header; a pull reloads it with new counts. */
    @Test
    public void ownProfile() throws Exception {
        signInAsGuest();
        Activity main = openMain();
        selectTab(main, 3);
        // A guest's name shows as the profile_guest_name string.
        assertEquals(app.getString(R.string.profile_guest_name), text(main, R.id.nameTextView));
        assertEquals(guest().getNickName(), text(main, R.id.nicknameTextView));
        assertTrue(main.findViewById(R.id.editProfileButton).isShown());

        // The follow comes from another client after the profile has loaded, so only a reload can
        // show it.
        friend(0).follow(guest().getId());
        // a pull while the indicator shows is not a new refresh
        waitForRequests(UserPhotosRequest.class);
        pull((ListView) main.findViewById(R.id.userPhotosListView));
        // The followers button's text is the count, a newline, then the label; "1" shows that the
        // pull reloaded the profile.
        waitForText(main.findViewById(R.id.tabsRadioGroup), R.id.followersRadioButton, "1\n" + app.getString(R.string.profile_count_followers));
        assertEquals(1, guest().getFollowersCount());
    }

    /** A tap on an author opens the profile by id with the user's stories, in a grid or a column. */
    @Test
    public void anotherUsersProfileAndStories() throws Exception {
        signInAsGuest();
        friend(2);
        Data.User friend = followLastUser();
        ListView feed = (ListView) openMain().findViewById(R.id.listView);
        waitForItems(feed, 2);

        // The first feed row belongs to the followed friend, whose photos are the only ones in the
        // feed.
        feed.getChildAt(0).findViewById(R.id.avatarImageView).performClick();
        Activity profile = startNextActivity();
        assertEquals(UriUtils.makeUserUri(friend.id), profile.getIntent().getData());
        waitForText(profile.getWindow().getDecorView(), R.id.nicknameTextView, friend.nickname);
        ListView stories = (ListView) profile.findViewById(R.id.userPhotosListView);
        waitForGridPhotos(stories, 2);
        // Checked because the guest followed this user before opening the profile.
        assertTrue(((CompoundButton) profile.findViewById(R.id.followButton)).isChecked());
        assertEquals(View.GONE, profile.findViewById(R.id.editProfileButton).getVisibility());
        // profile_stories_count formatted with 2, the friend's number of uploads.
        assertEquals(app.getString(R.string.profile_stories_count, 2), text(profile, R.id.labelTextView));
        assertEquals(2, storage().getUserPhotos(friend.id).size());

        // Each tap swaps the adapter. unwrapped looks past the HeaderViewListAdapter the ListView
        // puts around an adapter when it has header views.
        click(profile, R.id.modeToggleButton);
        assertTrue(unwrapped(stories) instanceof PhotosAdapter);
        // In column mode the first child after the header rows is the first story, and it is a
        // PhotoView itself.
        assertTrue(stories.getChildAt(stories.getHeaderViewsCount()) instanceof PhotoView);
        click(profile, R.id.modeToggleButton);
        assertTrue(unwrapped(stories) instanceof PhotoListViewAdapter);
    }

    /** The followers, followings and liked photos tabs of a profile; a row opens that user, the header none. */
    @Test
    public void followersFollowingsAndLikes() throws Exception {
        // Setup: the guest and other follow friendUser, giving it two followers. friendUser
        // follows other, its one following. friendUser also likes server.photos().get(0), the only
        // photo, which is other's.
        signInAsGuest();
        WebClient friend = friend(0);
        Data.User friendUser = followLastUser();
        WebClient other = friend(1);
        other.follow(friendUser.id);
        friend.follow(lastUser().id);
        friend.like(server.photos().get(0).id);

        Activity profile = openProfile(openMain(), friendUser.id);
        click(profile, R.id.followersRadioButton);
        ListView followers = (ListView) profile.findViewById(R.id.followersListView);
        assertTrue(followers.isShown());
        waitForItems(followers, 2);
        assertEquals(2, storage().getFollowers(friendUser.id).size());

        click(profile, R.id.followingRadioButton);
        ListView followings = (ListView) profile.findViewById(R.id.followingsListView);
        waitForItems(followings, 1);
        // With the header at position 0, clicking it starts no activity, so the queue is empty.
        followings.performItemClick(followings.getChildAt(0), 0, followings.getItemIdAtPosition(0));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // The first user row comes right after the header rows.
        int row = followings.getHeaderViewsCount();
        assertEquals(lastUser().nickname, text(followings.getChildAt(row), R.id.nicknameTextView));
        followings.performItemClick(followings.getChildAt(row), row, followings.getItemIdAtPosition(row));
        assertEquals(UriUtils.makeUserUri(lastUser().id), shadowOf(app).getNextStartedActivity().getData());

        click(profile, R.id.likesRadioButton);
        waitForGridPhotos((ListView) profile.findViewById(R.id.likesListView), 1);
        assertEquals(server.photos().get(0).id, storage().getLikedByUserPhotos(friendUser.id).get(0).getId());
    }

    /** A liker's link opens the profile by nickname, whose lists load once the user is known. */
    @Test
    public void profileByNickname() throws Exception {
        signInAsGuest();
        // friend(1) makes a user with one photo, which the guest follows. friend(0) then makes a
        // second user, who likes that photo and is lastUser, the liker.
        friend(1);
        followLastUser();
        friend(0).like(server.photos().get(0).id);
        final Data.User liker = lastUser();
        ListView feed = (ListView) openMain().findViewById(R.id.listView);
        waitForItems(feed, 1);

        TextView likers = (TextView) feed.getChildAt(0).findViewById(R.id.likesTextView);
        assertEquals(liker.nickname, likers.getText().toString());
        ((Spanned) likers.getText()).getSpans(0, likers.length(), URLSpan.class)[0].onClick(likers);
        // The first URLSpan of the likers text was clicked as a tap would click it, and the
        // profile it started is taken here.
        Activity profile = startNextActivity();
        assertEquals(UriUtils.makeUserUri(liker.nickname), profile.getIntent().getData());
        // The profile was opened by nickname, so the liked photos can only load once the user's id
        // is known; one stored liked photo proves that it is known.
        waitFor("the liker's liked photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storage().getLikedByUserPhotos(liker.id).size() == 1;
            }
        });
        assertEquals(liker.nickname, text(profile, R.id.nicknameTextView));
    }

    /** The website on a profile opens in the browser. */
    @Test
    public void openWebsite() throws Exception {
        signInAsGuest();
        WebClient friend = friend(0);
        long friendId = lastUser().id;
        // The friend is personalized with an email and password. Its own profile is then fetched,
        // the website is set and the profile is saved through editProfile.
        friend.personalize("friend@example.org", "secret");
        User edited = friend.getUserById(friendId, friendId, true).getUser();
        edited.setWebsite("example.org/friend");
        friend.editProfile(edited, null);

        Activity profile = openProfile(openMain(), friendId);
        waitForText(profile.getWindow().getDecorView(), R.id.urlTextView, "example.org/friend");
        click(profile, R.id.urlTextView);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/friend", browser.getDataString());
    }

    /** A tap downloads the GIF and splits it into frames, which animate; holding pauses them. */
    @Test
    public void playGif() throws Exception {
        signInAsGuest();
        // Three frames give both the frame-count check and the animation more than one frame to
        // step through.
        uploadGif(friend(0), "three frames", 3);
        final String url = server.photos().get(0).url;
        PhotoDetailsFragment.startInActivity(openMain(), server.photos().get(0).id);
        Activity details = startNextActivity();
        waitForText(details.findViewById(R.id.photoView), R.id.authorTextView, lastUser().nickname);
        View movie = details.findViewById(R.id.storyImageView);
        assertTrue(details.findViewById(R.id.playPauseImageView).isShown());

        // A down and an up at the same spot form a tap. Moving the looper's clock a second ahead
        // lets delayed work from the tap run before the download is awaited.
        touch(movie, MotionEvent.ACTION_DOWN, 0);
        touch(movie, MotionEvent.ACTION_UP, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Downloader downloader = AppService.getDownloader(app);
        waitFor("the frames", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return downloader.isDownloaded(url);
            }
        });
        assertEquals(3, downloader.getFrames(url).size());
        // Swapping the path segment leaves the file name unchanged but is not reported as
        // downloaded, so isDownloaded keys on more than the file name.
        assertFalse(downloader.isDownloaded(url.replace("/files/", "/files/other/")));
        ImageView frames = (ImageView) details.findViewById(R.id.animatedImageView);
        waitForNextFrame(frames);

        // A down followed by a 40-pixel move without lifting is a hold. The drawable must stay the
        // same through half a second of real time and an idle.
        touch(movie, MotionEvent.ACTION_DOWN, 0);
        touch(movie, MotionEvent.ACTION_MOVE, 40);
        Object paused = frames.getDrawable();
        Thread.sleep(500);
        idleMainLooper();
        assertEquals(paused, frames.getDrawable());
        // Lifting the finger lets the animation go on, which the next frame shows.
        touch(movie, MotionEvent.ACTION_UP, 40);
        waitForNextFrame(frames);
    }

    /** With no connection the feed request fails before the server, and the screen says so. */
    @Test
    public void noConnection() throws Exception {
        signInAsGuest();
        friend(1);
        followLastUser();
        // Clearing the active network info makes the app see no connection, so nothing reaches
        // storage.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Activity main = openMain();
        waitForCrouton(main, app.getString(R.string.error_network));
        assertTrue(storage().getFeed().isEmpty());
    }

    /** A 5xx answer is a server internal error, shown as such and not as a lost connection. */
    @Test
    public void serverErrorStatus() throws Exception {
        signInAsGuest();
        // The backend is stopped first so that its port is free for a bare HttpServer bound to the
        // same loopback port.
        server.stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), BackendServer.DEFAULT_PORT), 0);
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every request gets status 503 with no body, which is what length -1 means; the
                // app is expected to show it as a 500 Internal Server Error.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            }
        });
        failing.start();
        try {
            waitForCrouton(openMain(), "500 Internal Server Error");
        } finally {
            // stop(0) closes the server at once, and the finally block frees the port even if the
            // wait fails.
            failing.stop(0);
        }
    }

    /** An answer with status false shows the server's error and its reason. */
    @Test
    public void apiError() throws Exception {
        signInAsGuest();
        // An explicit intent for user id 999, which this test expects the backend to reject with
        // the error and reason the crouton shows.
        Activity profile = startActivity(ProfileActivity.class, new Intent(Intent.ACTION_VIEW, UriUtils.makeUserUri(999)));
        waitForCrouton(profile, "Unknown user: no such user");
    }

    /**
     * Feed paging: the loading row asks for the next page, which is appended to the stored feed, and the last page
     * ends it; a pull starts again from the first page, whose stored photos take the new data (UPDATE_IF_EXIST).
     */
    @Test
    public void feedPaging() throws Exception {
        signInAsGuest();
        // With FEED_PAGE + 1 photos, the first page fills with 20 and one photo is left for a
        // second page.
        friend(FEED_PAGE + 1);
        followLastUser();
        ListView feed = (ListView) openMain().findViewById(R.id.listView);
        final Storage storage = storage();
        Callable<List<Photo>> stored = new Callable<List<Photo>>() {
            @Override
            public List<Photo> call() {
                return storage.getFeed();
            }
        };
        // After the first page, 20 photos are stored and a loading row ends the list. Scrolling to
        // that row asks for page two, which stores 21 and removes the loading row because the page
        // was short.
        waitForPage(feed, stored, FEED_PAGE, true);
        showLastRow(feed);
        waitForPage(feed, stored, FEED_PAGE + 1, false);

        // Index FEED_PAGE is the last of the 21 uploads, the newest, so it is on the first page.
        long newest = server.photos().get(FEED_PAGE).id;
        // A new user likes the photo only on the server; after the pull, the stored likers hold
        // that user's nickname.
        friend(0).like(newest);
        showFirstRow(feed);
        pull(feed);
        // The pull keeps only the first page stored: 20 photos again, followed by a loading row.
        waitForPage(feed, stored, FEED_PAGE, true);
        assertEquals(lastUser().nickname, storage.getPhotoById(newest).get().getLikers());
    }

    /**
     * Grid paging of top photos and of a user's stories: pages are appended after the stored ones, in order, the
     * last page ends the paging, and a pull keeps the first page alone.
     */
    @Test
    public void gridPaging() throws Exception {
        signInAsGuest();
        Activity main = openMain();
        // The page size is taken from a new adapter for this screen, so the test follows whatever
        // page size the grid uses.
        int pageSize = new PhotoListViewAdapter(main).getPageSize();
        // One photo more than a page, so the second page holds exactly one.
        friend(pageSize + 1);
        final long friendId = lastUser().id;
        final Storage storage = storage();

        selectTab(main, 1);
        pageAndRefresh((ListView) main.findViewById(R.id.topPhotosListView), new Callable<List<Photo>>() {
            @Override
            public List<Photo> call() {
                return storage.getTopPhotos();
            }
        }, pageSize);

        // The same friend's profile pages its stories the same way.
        pageAndRefresh((ListView) openProfile(main, friendId).findViewById(R.id.userPhotosListView), new Callable<List<Photo>>() {
            @Override
            public List<Photo> call() {
                return storage.getUserPhotos(friendId);
            }
        }, pageSize);
    }

    private void pageAndRefresh(ListView grid, Callable<List<Photo>> stored, int pageSize) throws Exception {
        waitForPage(grid, stored, pageSize, true);
        showLastRow(grid);
        waitForPage(grid, stored, pageSize + 1, false);
        // Index pageSize holds the single photo of the second page. server.photos().get(0) is the
        // oldest upload, so the appended page follows the stored ones in newest-first order.
        assertEquals(server.photos().get(0).id, stored.call().get(pageSize).getId());
        showFirstRow(grid);
        pull(grid);
        waitForPage(grid, stored, pageSize, true);
    }

    /** Another user of the backend with that many photos. */
    private static WebClient friend(int photos) throws Exception {
        // Each call creates a new backend user, who becomes lastUser; every upload has one frame.
        WebClient friend = newSignedInClient();
        for (int i = 0; i < photos; i++) {
            uploadGif(friend, "photo " + i, 1);
        }
        return friend;
    }

    private Data.User lastUser() {
        List<Data.User> users = server.users();
        // The last entry is the user created most recently.
        return users.get(users.size() - 1);
    }

    private Data.User followLastUser() throws Exception {
        Data.User user = lastUser();
        AppService.getWebClient(app).follow(user.id);
        return user;
    }

    private User guest() {
        return AppService.getSession(app).getLoggedInUser();
    }

    private Storage storage() {
        return AppService.getStorage(app);
    }

    private Activity openMain() throws Exception {
        // StartActivity is opened first, and the screen it starts is returned.
        startActivity(StartActivity.class, new Intent(app, StartActivity.class));
        return startNextActivity();
    }

    /**
     * Selects the tab through the action bar, then idles so that what the selection posted runs.
     */
    private static void selectTab(Activity main, int index) {
        ((SherlockFragmentActivity) main).getSupportActionBar().getTabAt(index).select();
        idleMainLooper();
    }

    private static Activity openProfile(Activity from, long userId) throws Exception {
        ProfileActivity.start(from, userId);
        return startNextActivity();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Only rows laid out as children are searched, so a row scrolled out of view is not found;
     * AssertionError is thrown when no row matches.
     */
    private static View rowWithAction(ListView list, int actionId) {
        String action = list.getContext().getString(actionId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (action.equals(text(list.getChildAt(i), R.id.actionTextView))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + action);
    }

    private static ListAdapter unwrapped(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // A list with header views wraps its adapter in HeaderViewListAdapter; unwrapping gives
        // back the adapter the screen set.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** Waits for the rows, laid out. */
    private static void waitForItems(final ListView list, final int count) throws Exception {
        waitFor(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Header rows are subtracted from the adapter count. A false isLayoutRequested
                // means the rows are laid out, so getChildAt returns them.
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == count
                        && !list.isLayoutRequested();
            }
        });
    }

    private static void waitForGridPhotos(final ListView grid, final int count) throws Exception {
        waitFor(count + " photos in the grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Photos are counted rather than rows, because a grid row holds several; the cast
                // expects the grid to show a PhotoListViewAdapter.
                return ((PhotoListViewAdapter) unwrapped(grid)).getPhotosCount() == count && !grid.isLayoutRequested();
            }
        });
    }

    /** Waits until that many photos are stored and the list shows, or does not show, a loading row after them. */
    private static void waitForPage(final ListView list, final Callable<List<Photo>> stored, final int count, final boolean loadingRow) throws Exception {
        waitFor(count + " stored photos", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ListAdapter adapter = list.getAdapter();
                // View type 0 at the last position marks the loading row. With loadingRow true the
                // last item must have that type, with false any other type: after the short second
                // page, 21 photos are stored and the last item is a photo.
                return stored.call().size() == count && (adapter.getItemViewType(adapter.getCount() - 1) == 0) == loadingRow;
            }
        });
    }

    private static void waitForText(final View parent, final int id, final String text) throws Exception {
        waitFor("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(parent, id));
            }
        });
    }

    /** Croutons show one at a time, each for a while: the clock moves on so that queued ones come up. */
    private static void waitForCrouton(final Activity activity, final String text) throws Exception {
        waitFor("the crouton \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the looper's clock a second ahead, so a shown crouton's time
                // runs out and the next queued one appears; waitFor's plain idle does not move the
                // clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return shows(activity, text);
            }
        });
    }

    private static void waitForNextFrame(final ImageView view) throws Exception {
        // The drawable shown now is remembered; the wait ends on any other non-null drawable,
        // which is the next frame.
        final Object shown = view.getDrawable();
        waitFor("the next frame", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() != null && view.getDrawable() != shown;
            }
        });
    }

    /** Scrolls down, as a finger would, until the last row shows. */
    private static void showLastRow(ListView list) {
        // Scrolls half the list height per step and idles so that new rows are laid out. It stops
        // after 100 steps without failing if the end is never reached.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
            idleMainLooper();
        }
    }

    private static void showFirstRow(ListView list) {
        // The first row must also show in full: a first row partly scrolled off has a negative
        // top.
        for (int i = 0; i < 100 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            list.scrollListBy(-list.getHeight() / 2);
            idleMainLooper();
        }
    }

    /** Pulls the list down by the height of its refreshing layout, as a finger would. */
    private static void pull(ListView list) {
        // The events go to the list's parent rather than to the list, and the move covers the
        // parent's full height.
        View layout = (View) list.getParent();
        touch(layout, MotionEvent.ACTION_DOWN, 0);
        touch(layout, MotionEvent.ACTION_MOVE, layout.getHeight());
        touch(layout, MotionEvent.ACTION_UP, layout.getHeight());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. x stays at 10 and only y varies; after dispatch
        // the event is recycled and the looper idled so the view's reaction runs.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idleMainLooper();
    }
}
