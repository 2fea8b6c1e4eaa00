/*
 * Drives the app's settings, social-account linking, friend search, profile editing, push
 * registration and background work through Robolectric activity controllers against a local
 * backend server. Each screen is reached the way a user reaches it. launch stops whatever screen
 * top holds, next starts the intent the app fired last, and back restarts a stopped controller, so
 * top always names the screen in front. For the OAuth flows, the JVM-wide ProxySelector is
 * replaced so that /oauth/ requests reach a loopback HttpServer, and restoreDevice undoes this and
 * closes any Facebook session after every test. The second group of tests checks the rules:
 * rollback on refusal, form validation, network modes, push-token renewal and retry.
 */
package by.obtevan.gifstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import by.obtevan.gifstory.event.PhotoActionEvent;
import by.obtevan.gifstory.gif.Downloader;
import by.obtevan.gifstory.model.LinkedUser;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.server.BackendServer;
import by.obtevan.gifstory.server.Data;
import by.obtevan.gifstory.social.TwitterHelper;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.photo.PhotoAccessRequest;
import by.obtevan.gifstory.transport.request.user.ChangePasswordRequest;
import by.obtevan.gifstory.transport.request.user.EditProfileRequest;
import by.obtevan.gifstory.transport.request.user.RegisterGcmTokenRequest;
import by.obtevan.gifstory.transport.response.AnonymousResponse;
import by.obtevan.gifstory.ui.MainActivity_;
import by.obtevan.gifstory.ui.OAuthActivity_;
import by.obtevan.gifstory.ui.TestActivity_;
import by.obtevan.gifstory.ui.adapter.LinkedUsersAdapter;
import by.obtevan.gifstory.ui.fragment.AboutFragment_;
import by.obtevan.gifstory.ui.fragment.PhotoDetailsFragment;
import by.obtevan.gifstory.ui.fragment.ProfileEditFragment;
import by.obtevan.gifstory.ui.fragment.account.GooglePlusAuthFragment_;
import by.obtevan.gifstory.ui.fragment.account.LinkFacebookFragment_;
import by.obtevan.gifstory.ui.fragment.settings.NetworkSettingsFragment_;
import by.obtevan.gifstory.ui.fragment.settings.SettingsFragment_;
import by.obtevan.gifstory.utils.NetworkObserver;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings, social accounts, friends, profile, push and background work, with the rules they rest on.
 */
public class SettingsJobsTest extends AppTestBase {

    /**
     * signInWithPassword personalises the guest with these two values.
     * changePasswordNeedsCurrentPassword relies on PASSWORD still being the server's password
     * after a refused change, and profileNeedsEmailAndNickname types EMAIL back as the well-formed
     * address.
     */
    private static final String EMAIL = "ann@example.org";
    private static final String PASSWORD = "secret1";

    /** The screen on top, which the system stops when another one starts over it. */
    private ActivityController<? extends Activity> top;
    /**
     * Set only by serveOAuthTokens; restoreDevice takes a non-null value to mean the default proxy
     * selector was replaced and must be put back.
     */
    private HttpServer oauthProvider;
    /**
     * The default selector from before serveOAuthTokens replaced it; restoreDevice reinstates it.
     */
    private ProxySelector directProxySelector;

    /** Settings open from the own profile's options, and the gallery option is saved at once. */
    @Test
    public void openSettingsAndToggleSaveInGallery() throws Exception {
        signInAsGuest();
        Activity settings = openSettings().get();
        assertTrue(content(settings) instanceof SettingsFragment_);
        // The box starts ticked, so one click turns gallery saving off, and the setting is read
        // straight after the click with no wait.
        assertTrue(((CheckBox) settings.findViewById(R.id.saveStoriesCheckBox)).isChecked());

        click(settings, R.id.saveStoriesCheckBox);
        assertFalse(AppService.getSettings(app).isSaveInGallery());
    }

    /** The privacy choice goes to the server when the screen stops. */
    @Test
    public void makeStoriesPrivate() throws Exception {
        signInAsGuest();
        ActivityController<? extends Activity> settings = openSettings();
        click(settings.get(), R.id.storiesAccessCheckBox);
        // Only pausing and stopping the screen sends the choice, so without this step no request
        // goes out and the wait below never succeeds.
        settings.pause().stop();

        // users().get(0) is the guest signed in above, the only user the server has at this point.
        waitFor("private stories", () -> "private".equals(server.users().get(0).access));
        assertTrue(AppService.getSettings(app).areStoriesPrivate());
    }

    /** The GIF loading mode is saved, and the analytics event of its screen is logged once, by the next screen. */
    @Test
    public void chooseNetworkModeAndTrackIt() throws Exception {
        signInAsGuest();
        ActivityController<? extends Activity> settings = openSettings();
        click(settings.get(), R.id.networkSettingsButton);
        ActivityController<? extends Activity> network = next();
        assertTrue(content(network.get()) instanceof NetworkSettingsFragment_);

        click(network.get(), R.id.manualRadioButton);
        assertEquals(Settings.NetworkMode.MANUAL, AppService.getSettings(app).getNetworkMode());
        // The second flag is on only while the network screen is left and reopened, and it is
        // cleared in finally so it cannot carry into other tests.
        Analytics.setDebug(false, true);
        try {
            // Destroying the network screen, returning to settings and opening it again gives the
            // reopened screen the moment to log its event.
            network.pause().stop().destroy();
            back(settings);
            click(settings.get(), R.id.networkSettingsButton);
            next();
        } finally {
            Analytics.setDebug(false, false);
        }
        // Exactly one matching entry: the event is logged once, by the reopened screen, and
        // carries mode=manual from the click made earlier.
        assertEquals(1, timesLogged(GifstoryApplication.LOG_TAG, "AnalyticsEvent{id='settingsNetwork', params={mode=manual}}"));
    }

    /** Ticking Facebook in the sharing settings opens the link screen, which hands on to the Facebook SDK's login. */
    @Test
    public void linkFacebook() throws Exception {
        signInAsGuest();
        click(openShareSettings().get(), R.id.facebookCheckBox);
        assertTrue(content(next().get()) instanceof LinkFacebookFragment_);

        // The link screen itself starts the SDK's LoginActivity, so the next started intent after
        // it must be that login.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
    }

    /** A refused publish permission is asked for once and closes the link screen; a later sign-out leaves it be. */
    @Test
    public void linkFacebookPublishRefused() throws Exception {
        signInAsGuest();
        // The session is already open with only the email permission and expires an hour (3600000
        // ms) ahead, so the link screen asks for a publish permission instead of a fresh login.
        com.facebook.Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken("my-facebook-token",
                new Date(System.currentTimeMillis() + 3600000), null, null, Collections.singletonList("email")), null);
        click(openShareSettings().get(), R.id.facebookCheckBox);
        ActivityController<? extends Activity> link = next();
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", permission.getComponent().getClassName());

        // After the cancelled permission request, no second request may be started (the null
        // check) and the link screen must be finishing.
        shadowOf(link.get()).receiveResult(permission, Activity.RESULT_CANCELED, null);
        idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(link.get().isFinishing());
        // The screen is destroyed before the logout, so the logout runs while the link screen is
        // already gone; idling lets whatever the logout posted run.
        link.pause().stop().destroy();
        GifstoryApplication.logout(app);
        idleMainLooper();
    }

    /** Twitter through scribe to the browser and back through the callback; the credentials are kept. */
    @Test
    public void linkTwitter() throws Exception {
        signInAsGuest();
        ActivityController<? extends Activity> share = openShareSettings();
        // Both network checkboxes go through startOAuth, which serves the token endpoints locally,
        // so the request token handed to the browser is always "request-token".
        ActivityController<? extends Activity> oauth = startOAuth(share.get(), R.id.twitterCheckBox,
                "https://api.twitter.com/oauth/authorize?oauth_token=request-token");

        // The local provider answers access_token paths with access-token and access-secret, so
        // the settings must end up with exactly those two values.
        returnFromBrowser(oauth, "gifstory-oauth://callback?oauth_token=request-token&oauth_verifier=verifier");
        waitFor("the OAuth screen to close", () -> oauth.get().isFinishing());
        assertEquals("access-token", AppService.getSettings(app).getTwitterToken());
        assertEquals("access-secret", AppService.getSettings(app).getTwitterSecret());

        // back restarts the same share screen, so the checkbox is read after the screen has come
        // back to the front.
        CheckBox twitter = (CheckBox) back(share).findViewById(R.id.twitterCheckBox);
        assertTrue(twitter.isChecked());
        Spanned label = (Spanned) twitter.getText();
        // The first ForegroundColorSpan on the linked network's label must carry this colour
        // value, and the box must also be disabled.
        assertEquals(0xFFAAAAAA, label.getSpans(0, label.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertFalse(twitter.isEnabled());
    }

    /** Tumblr through scribe to the browser; a callback without a verifier (the user refused) closes it. */
    @Test
    public void linkTumblrRefused() throws Exception {
        signInAsGuest();
        ActivityController<? extends Activity> oauth = startOAuth(openShareSettings().get(), R.id.tumblrCheckBox,
                "https://www.tumblr.com/oauth/authorize?oauth_token=request-token");

        // The callback has no oauth_verifier, so the screen finishes right after returning, with
        // no wait, and no Tumblr token or secret is stored.
        returnFromBrowser(oauth, "gifstory-oauth://callback?oauth_token=request-token");
        assertTrue(oauth.get().isFinishing());
        assertFalse(AppService.getSettings(app).areTumblrTokenAndSecretExist());
    }

    /** Google+ signs in with the device's Google account through the Play services stand-in. */
    @Test
    public void linkGooglePlus() throws Exception {
        signInAsGuest();
        ActivityController<? extends Activity> share = openShareSettings();
        CheckBox google = (CheckBox) share.get().findViewById(R.id.googleCheckBox);
        assertFalse(google.isChecked());
        // The Google account is added only after the box was seen unticked, so the click is what
        // picks the account up.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.org", "com.google"));

        click(share.get(), R.id.googleCheckBox);
        Activity auth = next().get();
        assertTrue(content(auth) instanceof GooglePlusAuthFragment_);
        // The auth screen has already finished by the end of launch's idle, so it needs no user
        // step.
        assertTrue(auth.isFinishing());

        back(share);
        // google is the view of the share screen that back brought to the front again, so its new
        // state and label come from that return.
        assertTrue(google.isChecked());
        assertTrue(google.getText().toString().contains("me@example.org"));
    }

    /**
     * The friends are the server's users who linked Facebook, found with the app's Facebook token and
     * followed from the list. The screen first asks Facebook for the profile, which cannot be reached; a pull
     * reloads the list with the token of the Facebook session alone.
     */
    @Test
    public void findFacebookFriends() throws Exception {
        signInAsGuest();
        // A second signed-in client links its own Facebook token, so the server has a second user
        // (index 1) for the friend search to find.
        newSignedInClient().mergeWithFacebook("friend-facebook-token");
        openFacebookSession("my-facebook-token");
        click(openFindFriends(), R.id.findFacebookFriendsButton);
        ListView list = (ListView) next().get().findViewById(R.id.facebookFriendsListView);

        // The pull goes to the list's parent, the container that reacts to a pull by reloading.
        pull((View) list.getParent());
        assertEquals(server.users().get(1).nickname, firstFriend(list).getNickName());
        // getView(0, null, list) builds a fresh row for the first friend. Its follow button must
        // create exactly one follow, aimed at that friend.
        list.getAdapter().getView(0, null, list).findViewById(R.id.followButton).performClick();
        waitFor("the follow", () -> server.follows().size() == 1);
        assertEquals(server.users().get(1).id, server.follows().get(0).following);
    }

    /** The friends are the server's users who linked Twitter, found with the app's Twitter credentials. */
    @Test
    public void findTwitterFriends() throws Exception {
        signInAsGuest();
        // As with Facebook, a second client links Twitter, so users().get(1) is the friend to be
        // found.
        newSignedInClient().mergeWithTwitter("friend-twitter-token", "friend-twitter-secret", "verifier");
        // The app's own Twitter credentials are saved directly, so the friend screen can query
        // with them without going through OAuth.
        new TwitterHelper(app).saveAuthenticationCredentials("my-twitter-token", "my-twitter-secret");
        click(openFindFriends(), R.id.findTwitterFriendsButton);

        ListView list = (ListView) next().get().findViewById(R.id.twitterFriendsListView);
        assertEquals(server.users().get(1).nickname, firstFriend(list).getNickName());
    }

    /**
     * The profile form with its fields, the sex, a birthday from the date picker and an avatar from the
     * gallery, which a camera shot cancelled after it leaves in place; a country without a city stays so. The location
     * button takes the stand-in's location to the Geocoder, which finds no address here.
     */
    @Test
    public void editProfile() throws Exception {
        signInWithPassword();
        // The country is set on the logged-in user only, with no city, so the saved profile must
        // carry Belarus and a null citystate.
        AppService.getSession(app).getLoggedInUser().setCountry("Belarus");
        Activity edit = openProfileEdit().get();
        type(edit, R.id.fullNameEditText, "Ann Lee");
        type(edit, R.id.nickNameEditText, "annlee");
        type(edit, R.id.siteEditText, "http://ann.example");
        type(edit, R.id.descriptionEditText, "Cats in GIFs");
        type(edit, R.id.phoneEditText, "+375290000000");
        ((Spinner) edit.findViewById(R.id.sexSpinner)).setSelection(User.Sex.FEMALE.ordinal());
        click(edit, R.id.datePickerButton);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MAY is month index 4, so the saved birthday is expected as "1990-05-17".
        datePicker.updateDate(1990, Calendar.MAY, 17);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chooseAvatarFromGallery(edit);
        // Item 0 of the avatar dialog starts the camera. Cancelling its result must keep the
        // gallery picture chosen before, which the .jpg avatar asserted below confirms.
        click(edit, R.id.changeAvatarImageButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // A fixed GPS fix for the location button; the Geocoder returns no address for it in this
        // environment, so the no-location notice is expected.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.9);
        here.setLongitude(27.56);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        click(edit, R.id.geolocationButton);
        // A progress dialog stays up while the address lookup runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor("the location notice", () -> shows(edit, app.getString(R.string.edit_profile_error_no_location)));

        menu(edit, R.id.menuSave);
        waitFor("the saved profile", () -> "annlee".equals(AppService.getSession(app).getLoggedInUser().getNickName()));
        Data.User saved = server.users().get(0);
        assertEquals("Ann Lee", saved.firstname);
        assertEquals("http://ann.example", saved.website);
        assertEquals("Cats in GIFs", saved.bio);
        assertEquals("+375290000000", saved.phone);
        assertEquals("w", saved.sex);
        assertEquals("1990-05-17", saved.birthday);
        assertTrue(saved.avatar.endsWith(".jpg"));
        // The avatar path stored by the server must equal the one in the local storage's copy of
        // the same user.
        assertEquals(saved.avatar, AppService.getStorage(app).getUser(saved.id).get().getAvatar());
        assertEquals("Belarus", saved.country);
        assertNull(saved.citystate);
    }

    /** A camera shot that comes back to the form recreated meanwhile (its thumbnail alone here) becomes the avatar. */
    @Test
    public void editProfileAvatarFromCameraAfterRecreation() throws Exception {
        signInWithPassword();
        ActivityController<? extends Activity> edit = openProfileEdit();
        click(edit.get(), R.id.changeAvatarImageButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(app).getNextStartedActivity();
        // The activity is recreated between starting the camera and getting its result, so the
        // result lands on the new instance and the form must accept it there.
        edit.recreate();
        // The result carries only a 500×400 Bitmap under "data", with no file URI.
        shadowOf(edit.get()).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888)));
        idleMainLooper();
        menu(edit.get(), R.id.menuSave);
        waitFor("the saved avatar", () -> server.users().get(0).avatar != null);
    }

    /** An avatar that the pictures folder cannot take is left out, and the rest of the profile is saved. */
    @Test
    public void editProfileWithoutRoomForAvatar() throws Exception {
        signInWithPassword();
        Activity edit = openProfileEdit().get();
        // ALBUM_DIR is read reflectively and replaced with a plain file of the same name, so no
        // folder can be made there and the avatar cannot be stored.
        File album = ReflectionHelpers.getStaticField(ProfileEditFragment.class, "ALBUM_DIR");
        deleteTree(album);
        assertTrue(album.createNewFile());
        try {
            chooseAvatarFromGallery(edit);
            type(edit, R.id.nickNameEditText, "annlee");
            menu(edit, R.id.menuSave);
            waitFor("the saved profile", () -> "annlee".equals(AppService.getSession(app).getLoggedInUser().getNickName()));
            assertNull(server.users().get(0).avatar);
        } finally {
            // Removed in finally so that later tests can create the album folder again.
            album.delete();
        }
    }

    /** The form closed while its address lookup runs is left alone when the lookup ends. */
    @Test
    public void closeProfileDuringAddressLookup() throws Exception {
        signInWithPassword();
        ActivityController<? extends Activity> edit = openProfileEdit();
        List<Runnable> lookups = new ArrayList<Runnable>();
        // AsyncTasks are queued into lookups instead of running, so the address lookup can be run
        // by hand later.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        click(edit.get(), R.id.geolocationButton);

        edit.pause().stop().destroy();
        // The lookup runs only after the form is destroyed. The test passes as long as delivering
        // its result to the closed form throws nothing.
        lookups.get(0).run();
        idleMainLooper();
    }

    /** A gallery pick whose provider gives no file is reported as not found. */
    @Test
    public void avatarFromGalleryWithoutFile() throws Exception {
        signInWithPassword();
        Activity edit = openProfileEdit().get();
        click(edit, R.id.changeAvatarImageButton);
        // Item 1 of the avatar dialog is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        // A content URI that the media provider has no row for, so the chooser finds no file
        // behind it.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor("the notice", () -> shows(edit, app.getString(R.string.image_chooser_image_not_found)));
    }

    /** The password changes from the profile form's button, with the current password. */
    @Test
    public void changePassword() throws Exception {
        signInWithPassword();
        Activity change = openChangePassword();
        // signInWithPassword gave the user a password, so the current-password field is shown.
        assertEquals(View.VISIBLE, change.findViewById(R.id.currentPasswordContainer).getVisibility());

        changePassword(change, PASSWORD, "new-secret");
        waitFor("the new password", () -> "new-secret".equals(server.users().get(0).password));
        waitFor("the notice", () -> shows(change, app.getString(R.string.change_password_changed)));
    }

    /** The About page from the settings' options loads the app's page. */
    @Test
    public void readAbout() throws Exception {
        signInAsGuest();
        menu(openSettings().get(), R.id.action_about);
        Activity about = next().get();
        assertTrue(content(about) instanceof AboutFragment_);

        WebView page = (WebView) about.findViewById(R.id.aboutWebView);
        // The about URL is fixed; the WebView shadow records the last URL loaded.
        assertEquals("http://about.example/apps/gifstory-android/about/", shadowOf(page).getLastLoadedUrl());
    }

    /** The main screen registers for push messages when no token is kept, and keeps the one the server took. */
    @Test
    public void registerForPush() throws Exception {
        signInAsGuest();
        launch(MainActivity_.class, new Intent(app, MainActivity_.class));

        waitFor("the push token", () -> AppService.getSettings(app).hasGcmToken(app));
        // The token kept locally must be the same one the server stored for the guest.
        assertEquals(AppService.getSettings(app).getGcmToken(app), server.users().get(0).gcmToken);
    }

    /** Each push message shows a notification whose tap opens the news tab. */
    @Test
    public void receivePush() throws Exception {
        signInAsGuest();
        // Two identical broadcasts must give two separate notifications, so the second does not
        // replace the first.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                    .putExtra("message", "ann liked your GIF"));
        }
        idleMainLooper();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            // The shown text has its first letter upper-cased: "ann liked your GIF" becomes "Ann
            // liked your GIF".
            assertEquals("Ann liked your GIF", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Sending the content intent records an activity start. Launching that intent must
            // open the main screen with the NEWS tab selected.
            notification.contentIntent.send();
            MainActivity_ main = launch(MainActivity_.class, shadowOf(app).getNextStartedActivity()).get();
            assertEquals("NEWS", ((Enum<?>) main.getSupportActionBar().getSelectedTab().getTag()).name());
        }
    }

    /** The connectivity broadcast refreshes the app's network state. */
    @Test
    public void keepConnectivityState() {
        NetworkObserver observer = AppService.getNetworkObserver(app);
        // The observer is read straight after the broadcast, so it must be updated from the
        // broadcast itself.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(observer.isConnectedWithWiFi());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertFalse(observer.isConnectedWithWiFi());
        // A mobile network is not Wi-Fi but still counts as online.
        assertTrue(observer.isOnline());
    }

    /** A crouton posted away from any screen (here by the photo's "copy URL") shows on the screen at hand. */
    @Test
    public void showBackgroundCrouton() throws Exception {
        signInAsGuest();
        // The GIF is uploaded by a second client, so users().get(1) is the author whose nickname
        // the details screen shows.
        uploadGif(newSignedInClient(), "cat", 2);
        Activity details = openPhotoDetails(server.photos().get(0).id).get();
        waitFor("the photo", () -> shows(details, server.users().get(1).nickname));

        click(details, R.id.moreButton);
        // The dialog item is chosen by ordinal, so the dialog's items must follow the order of
        // PhotoActionEvent.Action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(PhotoActionEvent.Action.COPY_URL.ordinal());
        waitFor("the crouton", () -> shows(details, app.getString(R.string.photo_more_dialog_options_url_copied)));
    }

    /** The developer screen builds a GIF from the JPEG frames in its fixed folder. */
    @Test
    public void buildTestGif() throws Exception {
        // existed is recorded first, so the folder is deleted afterwards only when this test
        // created it.
        File sdcard = new File("/mnt/sdcard");
        boolean existed = sdcard.exists();
        try {
            File frames = new File(sdcard, "gif/jpg");
            frames.mkdirs();
            for (int i = 1; i <= 4; i++) {
                // Four black 300×300 JPEG frames named 001.jpg to 004.jpg through the %03d
                // pattern.
                ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(frames, String.format("%03d.jpg", i)));
            }
            click(launch(TestActivity_.class, new Intent(app, TestActivity_.class)).get(), R.id.button1);

            // The output name is fixed; a GIF file starts with the three ASCII bytes "GIF".
            byte[] gif = Files.readAllBytes(new File(sdcard, "gif/gifflen_128_565.gif").toPath());
            assertEquals("GIF", new String(gif, 0, 3, "US-ASCII"));
        } finally {
            if (!existed) {
                deleteTree(sdcard);
            }
        }
    }

    // Rules

    /** The privacy setting goes back to its old value when the server refuses the change. */
    @Test
    public void privacyRollsBackWhenRefused() throws Exception {
        signInAsGuest();
        ActivityController<? extends Activity> settings = openSettings();
        click(settings.get(), R.id.storiesAccessCheckBox);
        // The server is replaced after the click but before the stop, so the access request sent
        // at stop carries a session the new server does not know and is refused.
        restartServer();
        settings.pause().stop();

        // Waits for the refused request to end before the setting is read back.
        waitForRequests(PhotoAccessRequest.class);
        assertFalse(AppService.getSettings(app).areStoriesPrivate());
    }

    /** Without a password of its own (a Facebook sign-up) the current password is neither asked for nor sent. */
    @Test
    public void changeUnknownPassword() throws Exception {
        // A Facebook sign-up creates a user with no password of its own.
        AppService.getMessenger(app).authorizeByFacebook("my-facebook-token");
        waitFor("the Facebook sign-up", () -> AppService.getSession(app).isLoggedInAsNormalUser());
        Activity change = openChangePassword();
        assertEquals(View.GONE, change.findViewById(R.id.currentPasswordContainer).getVisibility());

        changePassword(change, "", "new-secret");
        waitFor("the new password", () -> "new-secret".equals(server.users().get(0).password));
        // The server's unknownPassword flag must be cleared once a password has been set.
        assertFalse(server.users().get(0).unknownPassword);
    }

    /** A missing current password is not sent, and a wrong one is refused by the server. */
    @Test
    public void changePasswordNeedsCurrentPassword() throws Exception {
        signInWithPassword();
        Activity change = openChangePassword();
        // An empty current password is rejected in the app: the notice is shown at once and no
        // ChangePasswordRequest is submitted.
        changePassword(change, "", "new-secret");
        assertTrue(shows(change, app.getString(R.string.change_password_error_empty)));
        assertFalse(AppService.getMessenger(app).isAnyRequestSubmitted(ChangePasswordRequest.class));

        // Clearing the croutons keeps the next check from being satisfied by the earlier notice.
        Crouton.cancelAllCroutons();
        changePassword(change, "wrong", "new-secret");
        waitFor("the refusal", () -> shows(change, "Password not changed: wrong password"));
        // The refused change leaves the server's password as it was.
        assertEquals(PASSWORD, server.users().get(0).password);
    }

    /** The profile is not sent with a malformed e-mail or an empty nickname. */
    @Test
    public void profileNeedsEmailAndNickname() throws Exception {
        signInWithPassword();
        Activity edit = openProfileEdit().get();
        // "ann@example" has no dot after the @, so the form refuses it before sending.
        type(edit, R.id.emailEditText, "ann@example");
        menu(edit, R.id.menuSave);
        assertTrue(shows(edit, app.getString(R.string.edit_profile_error_email)));

        Crouton.cancelAllCroutons();
        type(edit, R.id.emailEditText, EMAIL);
        type(edit, R.id.nickNameEditText, "");
        menu(edit, R.id.menuSave);
        assertTrue(shows(edit, app.getString(R.string.edit_profile_error_empty_nickname)));
        assertFalse(AppService.getMessenger(app).isAnyRequestSubmitted(EditProfileRequest.class));
    }

    /** In the default auto mode a GIF loads by itself on Wi-Fi only; on a mobile network it waits for a tap. */
    @Test
    public void autoModeLoadsOnWiFiOnly() throws Exception {
        signInWithPassword();
        uploadGif(newSignedInClient(), "cat", 2);
        Data.Photo photo = server.photos().get(0);
        Downloader downloader = AppService.getDownloader(app);

        // On a mobile network, even after 3 s of main-looper time, nothing may be downloading or
        // downloaded.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        openPhotoDetails(photo.id);
        // idleFor moves the looper's clock ahead, so any delayed start of the download would
        // already have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(downloader.isDownloading(photo.url) || downloader.isDownloaded(photo.url));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The same photo is opened again on Wi-Fi, where it must download with no tap.
        openPhotoDetails(photo.id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the GIF", () -> downloader.isDownloaded(photo.url));
    }

    /** A push token kept under another app version counts as none, so the main screen registers again. */
    @Test
    public void pushTokenOfAnotherVersionIsRenewed() throws Exception {
        signInAsGuest();
        Settings settings = AppService.getSettings(app);
        // The token is saved under the current version, so opening the main screen submits no
        // registration.
        settings.saveGcmToken(app, "old-token");
        launch(MainActivity_.class, new Intent(app, MainActivity_.class));
        assertFalse(AppService.getMessenger(app).isAnyRequestSubmitted(RegisterGcmTokenRequest.class));

        // Raising versionCode in the package manager's info makes the kept token count as missing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        assertFalse(settings.hasGcmToken(app));
        launch(MainActivity_.class, new Intent(app, MainActivity_.class));
        waitFor("the new push token", () -> settings.hasGcmToken(app));
        assertEquals(server.users().get(0).gcmToken, settings.getGcmToken(app));
    }

    /**
     * Registration runs without the online check, and after a refused or failed try it waits and tries again: here
     * the server refuses the session at first, then is down, and comes back knowing the user by a new session, while
     * the request waits.
     */
    @Test
    public void pushRegistrationRetriesAfterBackOff() throws Exception {
        signInAsGuest();
        // The new server does not know the guest's session, so the first registration try is
        // refused.
        restartServer();
        AppService.getMessenger(app).registerGcmToken();
        // The 450 ms sleep gives the messenger time to submit the request before it is checked.
        Thread.sleep(450);
        assertTrue(AppService.getMessenger(app).isAnyRequestSubmitted(RegisterGcmTokenRequest.class));
        // With no active network and the server down, the next try fails and logs under the
        // request class's name, which shows retries skip the online check.
        setNetwork(null);
        server.stop();
        waitFor("a failed try", () -> logged(RegisterGcmTokenRequest.class.getName(), "Error subscribing to GCM"));

        // A fresh server on the same port, so the app's address still reaches it.
        server = BackendServer.start(BackendServer.DEFAULT_PORT);
        WebClient client = new WebClient(BackendServer.DEFAULT_API_KEY, false, false, true);
        AnonymousResponse user = client.createAnonymous();
        // A separate client creates and signs in a new anonymous user, and its session token is
        // handed to the app's WebClient, so the waiting request succeeds as users().get(0) of the
        // new server.
        AppService.getWebClient(app).setToken(client.signIn(user.getEmail(), user.getPassword()).getToken());
        waitFor("the push token", () -> AppService.getSettings(app).hasGcmToken(app));
        assertEquals(AppService.getSettings(app).getGcmToken(app), server.users().get(0).gcmToken);
    }

    // Screens

    /** Starts a screen over the one on top, which stops as the system stops it. */
    private <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // The screen underneath is paused and stopped first, as the system does when another
        // activity covers it.
        if (top != null) {
            top.pause().stop();
        }
        // setup drives create, start and resume; idling then runs whatever those callbacks posted
        // before the controller becomes top.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idleMainLooper();
        top = controller;
        return controller;
    }

    /** Starts the activity that the app asked for last. */
    private ActivityController<? extends Activity> next() throws Exception {
        // getNextStartedActivity consumes the recorded intent, so each started screen is launched
        // only once. If the app started nothing, the intent is null and this call fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Comes back to a stopped screen when the one over it has closed. */
    private Activity back(ActivityController<? extends Activity> screen) {
        // Restart followed by resume brings a stopped activity back to the front. top points at it
        // again, so the next launch stops this screen.
        screen.restart().resume();
        idleMainLooper();
        top = screen;
        return screen.get();
    }

    private static Fragment content(Activity activity) {
        // Each screen hosts its content fragment under the tag "ContentFragment"; the result is
        // null when no fragment has that tag.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("ContentFragment");
    }

    private MainActivity_ openProfileTab() {
        MainActivity_ main = launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get();
        ActionBar actionBar = main.getSupportActionBar();
        // The tab at index 3 holds the profile's options menu and edit button, which openSettings
        // and openProfileEdit use.
        actionBar.selectTab(actionBar.getTabAt(3));
        idleMainLooper();
        return main;
    }

    /** Opens the settings from the own profile's options, as a user does. */
    private ActivityController<? extends Activity> openSettings() throws Exception {
        menu(openProfileTab(), R.id.action_settings);
        return next();
    }

    private ActivityController<? extends Activity> openShareSettings() throws Exception {
        click(openSettings().get(), R.id.shareSettingsButton);
        return next();
    }

    private Activity openFindFriends() throws Exception {
        // findFragmentsButton is the settings button that leads to the friend search.
        click(openSettings().get(), R.id.findFragmentsButton);
        return next().get();
    }

    private ActivityController<? extends Activity> openProfileEdit() throws Exception {
        click(openProfileTab(), R.id.editProfileButton);
        return next();
    }

    private Activity openChangePassword() throws Exception {
        click(openProfileEdit().get(), R.id.changePasswordButton);
        return next().get();
    }

    private ActivityController<? extends Activity> openPhotoDetails(long photoId) throws Exception {
        // A fresh main screen starts the details activity, and next launches the intent it fired.
        PhotoDetailsFragment.startInActivity(launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get(), photoId);
        return next();
    }

    // Actions

    /** Makes the guest a user with an e-mail and a password, as the guest's sign-up does. */
    private void signInWithPassword() throws Exception {
        signInAsGuest();
        // personalize gives the guest an e-mail and a password, turning it into a normal user.
        AppService.getMessenger(app).personalize(EMAIL, PASSWORD);
        waitFor("the personal profile", () -> AppService.getSession(app).isLoggedInAsNormalUser());
    }

    /**
     * The new password is typed twice as its confirmation; current may be empty, which the rule
     * tests rely on.
     */
    private static void changePassword(Activity change, String current, String password) {
        type(change, R.id.currentPasswordEditText, current);
        type(change, R.id.newPasswordEditText, password);
        type(change, R.id.newPasswordAgainEditText, password);
        menu(change, R.id.menuChangePassword);
    }

    /** Picks a 500×400 picture in the gallery through the image chooser. */
    private static void chooseAvatarFromGallery(Activity edit) throws IOException {
        click(edit, R.id.changeAvatarImageButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 500×400 JPEG in a temp file; Uri.fromFile gives a file URI, so the chooser can read
        // the picture directly.
        File picture = File.createTempFile("picture", ".jpg");
        ImageIO.write(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idleMainLooper();
    }

    /** Pulls the view down from its top, as a finger does. */
    private static void pull(View view) {
        // All three events share one timestamp. The move goes from y 0 to y 2000, well past any
        // distance a pull needs.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 2000, 0));
        idleMainLooper();
    }

    private static LinkedUser firstFriend(ListView list) throws Exception {
        LinkedUsersAdapter adapter = (LinkedUsersAdapter) list.getAdapter();
        // The adapter fills asynchronously, so the wait ends only once at least one friend is in
        // it.
        waitFor("the friends", () -> !adapter.getObjects().isEmpty());
        return adapter.getObjects().get(0);
    }

    // Social networks

    /** Opens the Facebook SDK's session with a token and keeps the token in the settings, as its login does. */
    private void openFacebookSession(String token) {
        // The session expires an hour (3600000 ms) ahead and holds publish_actions, so no further
        // permission is asked for.
        Date expiry = new Date(System.currentTimeMillis() + 3600000);
        com.facebook.Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken(token, expiry, null, null,
                Collections.singletonList("publish_actions")), null);
        // The token is also kept in the settings under the id "me", as after a real login.
        AppService.getSettings(app).saveFacebookInfo("me", token, expiry);
    }

    /**
     * Ticks a network in the sharing settings and follows the OAuth screen to the browser. The provider's token
     * endpoints cannot be reached from here, so a small server answers them in their place.
     */
    private ActivityController<? extends Activity> startOAuth(Activity share, int checkBoxId, String authorizationUrl) throws Exception {
        // The provider must be running before the click, so the OAuth screen's first token request
        // reaches it.
        serveOAuthTokens();
        click(share, checkBoxId);
        ActivityController<? extends Activity> oauth = next();
        assertTrue(oauth.get() instanceof OAuthActivity_);
        // The browser intent follows only after the request-token round trip, so peek waits
        // without consuming it; the next line consumes it.
        waitFor("the browser", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(authorizationUrl, browser.getDataString());
        return oauth;
    }

    /** The browser hides the OAuth screen, then the provider's redirect reaches it through the manifest's filter. */
    private void returnFromBrowser(ActivityController<? extends Activity> oauth, String callbackUrl) {
        // Pausing and stopping stands for the browser covering the screen.
        oauth.pause().stop();
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity checks that the manifest's intent filter sends the callback URL to
        // OAuthActivity_.
        assertEquals(OAuthActivity_.class.getName(), app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        // The callback is delivered as a new intent, then the screen is restarted and resumed, as
        // when the browser hands back.
        oauth.newIntent(callback).restart().resume();
        idleMainLooper();
    }

    private void serveOAuthTokens() throws IOException {
        // Port 0 picks a free loopback port, and backlog 0 leaves the system default.
        final HttpServer provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        provider.createContext("/oauth/", exchange -> {
            // Paths ending in access_token get the access pair and all others the request pair,
            // for example request-token with request-secret.
            String kind = exchange.getRequestURI().getPath().endsWith("access_token") ? "access" : "request";
            byte[] body = String.format("oauth_token=%s-token&oauth_token_secret=%s-secret&oauth_callback_confirmed=true", kind, kind).getBytes();
            // The body length is sent up front, so the response goes out at a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        provider.start();
        oauthProvider = provider;
        // Kept in a final local for the anonymous selector and in a field for restoreDevice.
        final ProxySelector direct = ProxySelector.getDefault();
        directProxySelector = direct;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only URIs whose path starts with /oauth/ go through an HTTP proxy at the
                // provider's address, where the /oauth/ context matches them by path. All other
                // traffic, including the backend's, uses the previous selector.
                boolean toProvider = uri.getPath() != null && uri.getPath().startsWith("/oauth/");
                return toProvider ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, provider.getAddress())) : direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    // Device and server

    /** The device's network becomes a connected one of the type, and the system says so. */
    private void setNetwork(int type) {
        // Builds a connected NetworkInfo of the given type with subtype 0 and available set to
        // true, then broadcasts the change so listeners read it.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMainLooper();
    }

    private void setNetwork(NetworkInfo network) {
        // With null there is no active network, which pushRegistrationRetriesAfterBackOff uses to
        // go offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /** A new server in place of the old one, which knows none of its sessions. */
    private void restartServer() throws IOException {
        // The new server uses the same port, so the app keeps reaching it at its configured
        // address.
        server.stop();
        server = BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    /** The Facebook SDK's session with its token cache and the proxy selector outlive a test. */
    @After
    public void restoreDevice() {
        if (com.facebook.Session.getActiveSession() != null) {
            // Closing the session also clears the cached token, so the next test starts with no
            // Facebook session.
            com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
        }
        // The field is set only when serveOAuthTokens ran, so the selector is restored and the
        // provider stopped only when the test replaced them.
        if (oauthProvider != null) {
            ProxySelector.setDefault(directProxySelector);
            oauthProvider.stop(0);
        }
    }

    // Checks

    private static boolean logged(String tag, String text) {
        return timesLogged(tag, text) > 0;
    }

    private static long timesLogged(String tag, String text) {
        // Counts the log entries under the tag whose message contains the text anywhere, not only
        // an exact match.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, and then only the delete
        // below runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children are removed first because File.delete does not remove a directory that still
        // has entries.
        file.delete();
    }
}
