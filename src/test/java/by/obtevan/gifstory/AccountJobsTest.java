/*
 * Robolectric tests that drive the account flows through the real screens against the test server.
 * Each test starts StartActivity, follows the activities the app starts one by one with
 * startNextActivity or waitForScreen, and acts on views with click, type and menu. It then checks
 * the server's user list together with the session, settings and storage reached through
 * AppService. Work that finishes later is polled with waitFor rather than asserted at once. The
 * private helpers build the usual starting points (a welcome screen, a sign-in screen, or a guest
 * with a screen open over the main one), so each test adds only its own steps.
 */
package by.obtevan.gifstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import by.obtevan.gifstory.server.Data;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.BaseFullScreenActivity;
import by.obtevan.gifstory.ui.MainActivity_;
import by.obtevan.gifstory.ui.StartActivity;
import by.obtevan.gifstory.ui.fragment.account.FacebookAuthFragment;
import by.obtevan.gifstory.ui.fragment.account.ResetPasswordResultFragment_;
import by.obtevan.gifstory.ui.fragment.account.SignUpFragment_;
import by.obtevan.gifstory.ui.fragment.account.WelcomeFragment_;
import by.obtevan.gifstory.ui.fragment.account.WelcomeGuestFragment;
import by.obtevan.gifstory.ui.fragment.account.WelcomeGuestFragment_;
import by.obtevan.gifstory.ui.fragment.settings.SettingsFragment_;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountJobsTest extends AppTestBase {

    /**
     * Credentials that seedUser registers and that the tests type into the forms.
     */
    private static final String EMAIL = "ann@mail.test";
    private static final String PASSWORD = "secret1";

    /**
     * Kept by openWelcome so that openSignIn can pause and stop the welcome screen once it is
     * covered.
     */
    private ActivityController<BaseFullScreenActivity> welcomeScreen;

    /** The launcher routes to the welcome screen, and "look around" signs in as a guest. */
    @Test
    public void launchAndSignInAsGuest() throws Exception {
        Activity welcome = openWelcome();
        assertTrue(contentFragment(welcome) instanceof WelcomeFragment_);

        click(welcome, R.id.signInAsGuestButton);
        waitForScreen(MainActivity_.class);
        assertTrue(welcome.isFinishing());
        // No user was seeded, so the first user on the server is the guest that the tap created.
        Data.User guest = server.users().get(0);
        assertFalse(guest.personalized);
        // After the guest sign-in, the session, storage and settings all agree on the guest's id,
        // and a token is saved.
        assertTrue(AppService.getSession(app).isLoggedInAsGuest());
        assertEquals(guest.id, AppService.getSession(app).getLoggedInUserId());
        assertEquals(guest.id, AppService.getStorage(app).getUser(guest.id).get().getId());
        assertEquals(guest.id, AppService.getSettings(app).getMyId());
        assertTrue(AppService.getSettings(app).isTokenExist());
    }

    /** The welcome pager holds three intro GIFs, and the first one plays the frames of its zip. */
    @Test
    public void welcomeGifsPlay() throws Exception {
        Activity welcome = openWelcome();
        assertEquals(3, ((ViewPager) welcome.findViewById(R.id.gifsViewPager)).getAdapter().getCount());
        // The indicator's first child holds one view per page.
        assertEquals(3, ((ViewGroup) ((ViewGroup) welcome.findViewById(R.id.viewPagerIndicator)).getChildAt(0)).getChildCount());

        final ImageView firstGif = (ImageView) welcome.findViewById(R.id.animatedImageView);
        final Set<Object> shownFrames = new HashSet<Object>();
        waitFor("three frames of the first GIF", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shownFrames.add(firstGif.getDrawable());
                // Distinct drawable objects are counted, so the wait ends only after more than
                // three different ones have been shown.
                return shownFrames.size() > 3;
            }
        });
    }

    /**
     * Facebook from the welcome screen, up to the SDK's login screen, then on with the SDK's token; a token the
     * server refuses gives the Facebook button its label back.
     */
    @Test
    public void signInWithFacebookFromWelcome() throws Exception {
        final Activity welcome = openWelcome();
        click(welcome, R.id.facebookButton);
        waitForScreen(com.facebook.LoginActivity.class);
        // An empty token is the one the server refuses, which brings the button's label back.
        authenticate(welcome, "");
        waitFor("the Facebook button's label", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(welcome, R.id.facebookButton).equals(app.getString(R.string.welcome_sign_in_facebook));
            }
        });
        // The second try on the same screen succeeds and leaves the welcome screen.
        authenticate(welcome, "fb-ann");
        waitForScreen(MainActivity_.class);
        assertTrue(welcome.isFinishing());
        assertFacebookUserSignedIn("fb-ann");
    }

    /** Sign in with e-mail and password; the app restarts and routes to the main screen. */
    @Test
    public void signInWithEmailAndPassword() throws Exception {
        Data.User ann = seedUser();
        Activity signIn = openSignIn();
        type(signIn, R.id.emailEditText, EMAIL);
        type(signIn, R.id.passwordEditText, PASSWORD);
        menu(signIn, R.id.menuSignIn);
        // The progress bar shows right after the menu item, before the server answers.
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.progressBar).getVisibility());

        waitForScreen(StartActivity.class);
        // Sign-in restarts the app through StartActivity with the clear-top flag, and that start
        // then routes to the main screen.
        assertTrue((startNextActivity().getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        waitForScreen(MainActivity_.class);
        assertTrue(AppService.getSession(app).isLoggedInAsNormalUser());
        assertEquals(ann.id, AppService.getSession(app).getLoggedInUserId());
        assertEquals(EMAIL, AppService.getStorage(app).getUser(ann.id).get().getEmail());
        assertEquals(ann.id, AppService.getSettings(app).getMyId());
    }

    /** A developer account's menu item fills both fields, over what was typed. */
    @Test
    public void prefillTestAccount() throws Exception {
        Activity signIn = openSignIn();
        type(signIn, R.id.emailEditText, EMAIL);
        // The menu item writes over the e-mail typed before it.
        menu(signIn, R.id.menuSignInAsGreen);
        assertEquals("green", text(signIn, R.id.emailEditText));
        assertEquals("PASSWORD_PLACEHOLDER", text(signIn, R.id.passwordEditText));
    }

    /** "forgot your password" sends the e-mail to the server and opens the result screen. */
    @Test
    public void resetPassword() throws Exception {
        seedUser();
        Activity signIn = openSignIn();
        click(signIn, R.id.forgotPasswordTextView);
        Activity reset = startNextActivity();
        type(reset, R.id.emailEditText, EMAIL);
        menu(reset, R.id.reset_password_menu_item);

        // The result screen is a fragment, so nextScreenIs matches it by the CONTENT_FRAGMENT
        // extra of the activity that hosts it.
        waitForScreen(ResetPasswordResultFragment_.class);
        Activity result = startNextActivity();
        // Both texts are compared with the app's own strings, so the test follows changes to the
        // resources.
        assertEquals(app.getString(R.string.reset_password_result_success), text(result, R.id.resultTextView));
        assertEquals(app.getString(R.string.reset_password_result_yeah), text(result, R.id.actionBarTitle));
    }

    /** A guest creates a profile with e-mail and password from the guest screen. */
    @Test
    public void guestCreatesProfileWithEmail() throws Exception {
        Activity reminder = openGuestReminder();
        click(reminder, R.id.createProfileUsingEmailButton);
        Activity signUp = startNextActivity();
        assertTrue(contentFragment(signUp) instanceof SignUpFragment_);
        type(signUp, R.id.emailEditText, EMAIL);
        type(signUp, R.id.passwordEditText, PASSWORD);
        menu(signUp, R.id.menuSaveProfile);

        waitForScreen(MainActivity_.class);
        // The first user is still the guest that openGuestReminder signed in: the account is made
        // personal in place rather than a new one added.
        Data.User user = server.users().get(0);
        assertTrue(user.personalized);
        assertEquals(EMAIL, user.email);
        assertEquals(PASSWORD, user.password);
        assertTrue(AppService.getSession(app).isLoggedInAsNormalUser());
        assertEquals(EMAIL, AppService.getStorage(app).getUser(user.id).get().getEmail());
    }

    /** A guest creates a profile with Facebook from the guest screen, up to the SDK and on with its token. */
    @Test
    public void guestCreatesProfileWithFacebook() throws Exception {
        Activity reminder = openGuestReminder();
        signInWithFacebook(reminder, R.id.createProfileUsingFacebookButton, "fb-guest");
        assertFacebookUserSignedIn("fb-guest");
    }

    /** A guest's tenth start shows the guest screen over the main screen, with the guest's name. */
    @Test
    public void guestReminderShows() throws Exception {
        Activity reminder = openGuestReminder();
        assertEquals(server.users().get(0).nickname, text(reminder, R.id.guestNameTextView));
        // The blurred screenshot's path reaches the guest screen through the FRAGMENT_ARGUMENTS
        // bundle; a non-empty file shows it was written.
        String blurredScreenShot = reminder.getIntent().getBundleExtra(BaseActivity.FRAGMENT_ARGUMENTS).getString(WelcomeGuestFragment.ARG_BG_PATH);
        assertTrue(new File(blurredScreenShot).length() > 0);
        // The count saved one below the threshold, plus this start, reaches it.
        assertEquals(10, AppService.getSettings(app).getRestoresCount());
        click(reminder, R.id.closeButton);
        assertTrue(reminder.isFinishing());
    }

    /** Logout wipes the session and settings (but the network mode) and restarts at the welcome screen. */
    @Test
    public void logout() throws Exception {
        Activity settingsScreen = openGuestScreenOverMain(SettingsFragment_.class);
        final long guestId = AppService.getSession(app).getLoggedInUserId();
        // A non-default network mode, so the check below can tell that logout kept it.
        AppService.getSettings(app).saveNetworkMode(Settings.NetworkMode.MANUAL);
        click(settingsScreen, R.id.logoutButton);

        Settings settings = AppService.getSettings(app);
        assertFalse(settings.isTokenExist());
        assertEquals(0, settings.getMyId());
        // A new Settings over the same preferences and key reads what logout left in storage, not
        // a state held in memory.
        assertEquals(Settings.NetworkMode.MANUAL, new Settings(PreferenceManager.getDefaultSharedPreferences(app),
                new Encryptor(app.getResources().openRawResource(R.raw.key))).getNetworkMode());
        assertFalse(AppService.getSession(app).isLoggedIn());
        // The stored user is removed later, so it is polled.
        waitFor("the stored user to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AppService.getStorage(app).getUser(guestId).isPresent();
            }
        });
        waitForScreen(StartActivity.class);
        startNextActivity();
        // After logout, the next start routes to the welcome fragment again.
        waitForScreen(WelcomeFragment_.class);
    }

    /** Sign-in rules: an empty field sends nothing, a wrong password is shown and signs nobody in. */
    @Test
    public void signInRejectsEmptyFieldAndWrongPassword() throws Exception {
        seedUser();
        Activity signIn = openSignIn();
        type(signIn, R.id.emailEditText, EMAIL);
        menu(signIn, R.id.menuSignIn);
        assertCrouton(signIn, app.getString(R.string.change_password_error_empty));
        // The hidden progress bar shows that no request was sent for the empty password.
        assertNotEquals(View.VISIBLE, signIn.findViewById(R.id.progressBar).getVisibility());

        type(signIn, R.id.passwordEditText, "wrong");
        menu(signIn, R.id.menuSignIn);
        assertCrouton(signIn, "Sign-in failed: wrong password");
        assertNotEquals(View.VISIBLE, signIn.findViewById(R.id.progressBar).getVisibility());
        assertFalse(AppService.getSettings(app).isTokenExist());
        assertFalse(AppService.getSession(app).isLoggedIn());
        // No activity was started, so nobody was routed on.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /** Sign-up rules: an e-mail that does not match the pattern and a password under four characters send nothing. */
    @Test
    public void signUpRejectsBadEmailAndShortPassword() throws Exception {
        Activity signUp = openGuestScreenOverMain(SignUpFragment_.class);
        // Without an "@", the address fails the e-mail pattern.
        type(signUp, R.id.emailEditText, "ann.mail.example");
        type(signUp, R.id.passwordEditText, PASSWORD);
        menu(signUp, R.id.menuSaveProfile);
        assertCrouton(signUp, app.getString(R.string.edit_profile_error_email));

        type(signUp, R.id.emailEditText, EMAIL);
        type(signUp, R.id.passwordEditText, "abc");
        menu(signUp, R.id.menuSaveProfile);
        assertCrouton(signUp, app.getString(R.string.edit_profile_error_short_new_password));
        assertNotEquals(View.VISIBLE, signUp.findViewById(R.id.progressBar).getVisibility());
        // The guest is still not personal on the server, so neither attempt reached it.
        assertFalse(server.users().get(0).personalized);
    }

    /** Settings' encryption: the token is stored encrypted; a restarted app restores the session and routes to main. */
    @Test
    public void restartedAppRestoresSessionFromEncryptedToken() throws Exception {
        signInAsGuest();
        long guestId = AppService.getSession(app).getLoggedInUserId();
        String token = AppService.getSettings(app).getToken();
        // The token is stored under the preference key "token", and the stored text must not
        // contain the plain token.
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("token", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains(token));
        AppService.getSession(app).incrementRestoresCount();

        restartProcess();
        startActivity(StartActivity.class, new Intent(app, StartActivity.class));
        waitForScreen(MainActivity_.class);
        Session session = AppService.getSession(app);
        assertTrue(session.isLoggedInAsGuest());
        assertEquals(guestId, session.getLoggedInUserId());
        assertEquals(1, session.getRestoresCount());
        // The server accepts a request made with the restored session.
        assertTrue(AppService.getWebClient(app).getUserById(guestId, guestId, true).isSuccessful());
    }

    /** Restore count: a resume after a pause of under two seconds does not count, each pause keeps it, and a signed-up user never sees the guest screen. */
    @Test
    public void restoreCountAndGuestScreenRules() throws Exception {
        // One below the threshold, so the next counted start reaches it.
        AppService.getSettings(app).saveRestoresCount(Session.SHOW_WELCOME_GUEST_SCREEN_EVERY_RESTORES_COUNT - 1);
        seedUser();
        // Signed in through the messenger directly, without any screen.
        AppService.getMessenger(app).signIn(EMAIL, PASSWORD);
        waitFor("the session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppService.getSettings(app).isTokenExist();
            }
        });
        startActivity(StartActivity.class, new Intent(app, StartActivity.class));
        // The main activity is built from the intent StartActivity started and taken through
        // setup.
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class, shadowOf(app).getNextStartedActivity()).setup();
        Session session = AppService.getSession(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, session.getRestoresCount());
        // Pause and resume within a second of idle time; the count must stay at 10 in both the
        // session and the settings.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, session.getRestoresCount());
        assertEquals(10, AppService.getSettings(app).getRestoresCount());
        // Although the count reached the threshold, a signed-up user gets no guest screen.
        assertFalse(nextScreenIs(WelcomeGuestFragment_.class));
    }

    private Activity openWelcome() throws Exception {
        startActivity(StartActivity.class, new Intent(app, StartActivity.class));
        // The welcome screen is a BaseFullScreenActivity built from the intent StartActivity
        // started.
        welcomeScreen = Robolectric.buildActivity(BaseFullScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Idling runs the work the new screen posted to the main looper before the test touches
        // its views.
        idleMainLooper();
        return welcomeScreen.get();
    }

    /** Opens the sign-in screen from the welcome screen, which the system then pauses and stops. */
    private Activity openSignIn() throws Exception {
        click(openWelcome(), R.id.signInTextView);
        welcomeScreen.pause().stop();
        return startNextActivity();
    }

    private Activity openGuestScreenOverMain(Class<? extends Fragment> screen) throws Exception {
        signInAsGuest();
        startActivity(StartActivity.class, new Intent(app, StartActivity.class));
        // The main screen started here is the context for starting the requested fragment's screen
        // with no arguments, and that screen is returned.
        BaseActivity.start(startNextActivity(), screen, null);
        return startNextActivity();
    }

    /** A guest on the tenth start of the app: the main screen opens and shows the guest screen over it. */
    private Activity openGuestReminder() throws Exception {
        // Set one below the threshold before the guest signs in, so the start below is the one
        // that shows the guest screen.
        AppService.getSettings(app).saveRestoresCount(Session.SHOW_WELCOME_GUEST_SCREEN_EVERY_RESTORES_COUNT - 1);
        signInAsGuest();
        startActivity(StartActivity.class, new Intent(app, StartActivity.class));
        startNextActivity();
        // Lets main-thread work due within half a second run before the guest screen is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitForScreen(WelcomeGuestFragment_.class);
        return startNextActivity();
    }

    /** A signed-up user of the backend with {@link #EMAIL} and {@link #PASSWORD}. */
    private Data.User seedUser() throws Exception {
        newSignedInClient().personalize(EMAIL, PASSWORD);
        // The signed-up user is the newest on the server, so it is taken from the end of the list.
        return server.users().get(server.users().size() - 1);
    }

    /**
     * Taps the Facebook button, which starts the SDK's login screen, then hands the screen the token that the
     * SDK's login and its "me" request would give it.
     */
    private void signInWithFacebook(Activity activity, int buttonId, String facebookToken) throws Exception {
        click(activity, buttonId);
        waitForScreen(com.facebook.LoginActivity.class);
        authenticate(activity, facebookToken);
        // The flow ends only once the main screen is started.
        waitForScreen(MainActivity_.class);
    }

    /** Hands the screen's Facebook fragment the token, as the SDK does after its login. */
    private void authenticate(Activity activity, String facebookToken) throws Exception {
        // The SDK's login is skipped by calling onAuthenticated directly on the content fragment;
        // invoke throws IllegalArgumentException if that fragment is not a FacebookAuthFragment.
        Method onAuthenticated = FacebookAuthFragment.class.getDeclaredMethod("onAuthenticated", String.class);
        onAuthenticated.setAccessible(true);
        onAuthenticated.invoke(contentFragment(activity), facebookToken);
    }

    private void assertFacebookUserSignedIn(String facebookToken) {
        Data.User user = server.users().get(server.users().size() - 1);
        // The server records the Facebook token under the key "facebook".
        assertEquals(facebookToken, user.socialTokens.get("facebook"));
        Session session = AppService.getSession(app);
        assertTrue(session.isLoggedInAsNormalUser());
        assertEquals(user.id, session.getLoggedInUserId());
        assertTrue(AppService.getStorage(app).getUser(user.id).get().isHasFacebookAccount());
        assertEquals(user.id, AppService.getSettings(app).getMyId());
    }

    /** As a new process would: the saved restore count stays, the session, settings and web client are built anew. */
    private void restartProcess() throws Exception {
        app.onTerminate();
        // The fields are looked up by name on GifstoryApplication, so a renamed field makes
        // getDeclaredField throw and the test fail.
        for (String name : new String[]{"session", "settings", "webClient"}) {
            Field field = GifstoryApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            // Set to null on the live application object, so the next AppService access finds no
            // old instance there.
            field.set(app, null);
        }
    }

    private void waitForScreen(final Class<?> screen) throws Exception {
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nextScreenIs(screen);
            }
        });
    }

    /** Whether the activity the app started last is the screen: an activity, or the fragment it hosts. */
    private boolean nextScreenIs(Class<?> screen) {
        Intent next = shadowOf(app).peekNextStartedActivity();
        // peekNextStartedActivity leaves the intent in place, so startNextActivity can still take
        // it after the wait. A screen matches either by the started component or by the fragment
        // named in CONTENT_FRAGMENT.
        return next != null && (screen.getName().equals(next.getComponent().getClassName())
                || screen.getName().equals(next.getStringExtra(BaseActivity.CONTENT_FRAGMENT)));
    }

    private static Fragment contentFragment(Activity activity) {
        // The screen's fragment is the one in R.id.fragmentContainer; the cast needs a
        // FragmentActivity.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Waits for the crouton with the text on the activity, then takes it away for the next one. */
    private static void assertCrouton(final Activity activity, final String text) throws Exception {
        waitFor("the crouton \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(activity, text);
            }
        });
        // Clearing the croutons keeps a later call from matching this one, and idling lets the
        // removal finish.
        Crouton.clearCroutonsForActivity(activity);
        idleMainLooper();
    }

}
