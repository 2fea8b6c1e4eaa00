/*
 * Base class for the app's Robolectric tests. Each test gets a newly started backend on the
 * default port and the application Robolectric created. Before-hooks clear static singletons left
 * by earlier tests and register a lifecycle listener; endScreens later uses that listener's record
 * to end every activity still alive. Helpers drive screens the way the system and a user would:
 * they start activities and then idle the main looper, follow the intent an activity started,
 * click, type and read views. waitFor polls a condition while background threads keep working, and
 * other helpers create extra backend users through WebClient and upload generated GIFs for them.
 */
package by.obtevan.gifstory;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import by.obtevan.gifstory.dao.GifstoryDBFactory;
import by.obtevan.gifstory.server.BackendServer;
import by.obtevan.gifstory.transport.Messenger;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.AnonymousResponse;
import by.obtevan.gifstory.transport.response.AuthorizationResponse;
import by.obtevan.gifstory.transport.response.PhotoResponse;

import com.danikula.android.garden.io.IoUtils;
import com.danikula.android.garden.task.Request;
import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.danikula.android.garden.utils.ReflectUtils;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test against a fresh backend replacement on the port the app's endpoint names, in a fresh app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Upper bound for every waitFor. With the 20 ms sleep between tries, a condition is checked at
     * most about a thousand times before the test fails.
     */
    private static final long TIMEOUT_MS = 20000;

    protected BackendServer server;
    protected Application app;
    /**
     * watchScreens registers this listener and endScreens reads it, so it sees every activity
     * created during one test.
     */
    private final Screens screens = new Screens();

    @Before
    public void startServer() throws IOException {
        // Each test starts its own server on the same port; stopServer stops it after the test,
        // before the next test starts another.
        server = BackendServer.start(BackendServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, while the app's background work goes on.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            // Idling first delivers results that background threads posted, so the condition sees
            // them. The sleep then gives those threads real time, because they do not run while
            // the looper is idle-driven.
            idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws AssertionError, so a caller never continues past a timeout.
        fail("Timed out waiting for " + what);
    }

    /**
     * Waits until no request of these classes is queued or running.
     */
    @SafeVarargs
    protected final void waitForRequests(Class<? extends Request>... requestClasses) throws Exception {
        Messenger messenger = AppService.getMessenger(app);
        // The lambda asks the messenger again on every poll, so the wait ends as soon as the last
        // matching request leaves it.
        waitFor("the requests", () -> !messenger.isAnyRequestSubmitted(requestClasses));
    }

    protected static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a screen while its background reads are held back, runs the reads, then closes the screen before their
     * results are posted to it.
     */
    protected static void closeBeforeReadsArePosted(Callable<Activity> open) throws Exception {
        List<Runnable> reads = new ArrayList<Runnable>();
        // The current executor is read before it is replaced, so the finally block can put it back
        // even if opening the screen throws.
        Executor executor = ReflectionHelpers.getStaticField(BackgroundExecutor.class, "executor");
        // While open runs, every task submitted to BackgroundExecutor is only collected, so none
        // of the screen's background reads can finish while it is alive.
        BackgroundExecutor.setExecutor(reads::add);
        Activity screen;
        try {
            screen = open.call();
        } finally {
            BackgroundExecutor.setExecutor(executor);
        }
        // The reads run here after the original executor is back. What they post to the main
        // looper waits, because the looper is not idled until the screen has been destroyed.
        reads.forEach(Runnable::run);
        Instrumentation lifecycle = new Instrumentation();
        // Pause, stop and destroy are called in the system's order; the idle at the end delivers
        // the held results to a screen that is already gone.
        lifecycle.callActivityOnPause(screen);
        lifecycle.callActivityOnStop(screen);
        lifecycle.callActivityOnDestroy(screen);
        idleMainLooper();
    }

    protected static <T extends Activity> T startActivity(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Idling runs the work the lifecycle callbacks posted, so the caller gets the screen after
        // its first messages.
        idleMainLooper();
        return activity;
    }

    /**
     * Starts the activity that the app asked for last, as the system would.
     */
    protected static Activity startNextActivity() throws ClassNotFoundException {
        // Each call takes one intent off the application's queue of started activities, so a
        // second call sees the next one or null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            fail("No activity was started");
        }
        // An implicit intent has no component. The package manager resolves one as the system
        // would, so the class can be loaded by name.
        if (intent.getComponent() == null) {
            intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).activityInfo.getComponentName());
        }
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return startActivity(activityClass, intent);
    }

    protected static void click(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view == null) {
            fail("No view " + activity.getResources().getResourceEntryName(viewId) + " in " + activity);
        }
        view.performClick();
        // Idling runs whatever the click posted before the test looks at the result.
        idleMainLooper();
    }

    protected static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idleMainLooper();
    }

    protected static void type(Activity activity, int textViewId, String text) {
        ((TextView) activity.findViewById(textViewId)).setText(text);
    }

    /** Whether a view of the activity's window, a crouton among them, shows the text. */
    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // Only an exact match of the whole text counts. The search starts at the decor view, so
        // views added to the window outside the content layout, croutons among them, are searched
        // too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Signs in as a guest through the app's own request, as the welcome screen does.
     */
    protected void signInAsGuest() throws Exception {
        // The sign-in runs as a background request; the guest session exists once the settings
        // hold a token, which is what the wait polls.
        AppService.getMessenger(app).createAndSignInAnonymous();
        waitFor("the guest session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppService.getSettings(app).isTokenExist();
            }
        });
    }

    /**
     * Another user of the backend, driven through the app's own WebClient.
     */
    protected static WebClient newSignedInClient() throws Exception {
        // Creates an anonymous account, signs in with the email and password the backend returned,
        // and keeps the token on the client so later calls act as that user.
        WebClient client = new WebClient(BackendServer.DEFAULT_API_KEY, false, false, true);
        AnonymousResponse anonymous = client.createAnonymous();
        AuthorizationResponse authorization = client.signIn(anonymous.getEmail(), anonymous.getPassword());
        client.setToken(authorization.getToken());
        return client;
    }

    /**
     * Uploads a GIF of the given number of 300×300 frames for that user.
     */
    protected static PhotoResponse uploadGif(WebClient client, String caption, int frames) throws Exception {
        // Each upload writes a new temporary file.
        File gif = File.createTempFile("upload", ".gif");
        writeGif(gif, frames);
        return client.uploadPhoto(gif, caption, ReflectUtils.newInstance(IoUtils.ProgressListener.class), IoUtils.NO_CANCELATION);
    }

    /**
     * Writes an animated GIF whose frames are solid colours, one after another.
     */
    protected static void writeGif(File file, int frames) throws IOException {
        // Takes the first GIF writer ImageIO offers. prepareWriteSequence with no stream metadata
        // starts a multi-image file, each writeToSequence adds one frame, and endWriteSequence
        // finishes the file before the stream is closed.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream output = ImageIO.createImageOutputStream(file);
        writer.setOutput(output);
        writer.prepareWriteSequence(null);
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
        for (int i = 0; i < frames; i++) {
            BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 300; y++) {
                    // Frame i is filled with colours[i % 4], so neighbouring frames always differ:
                    // frames = 3 gives three frames of different colours, and a fifth frame would
                    // repeat the first colour.
                    image.setRGB(x, y, colours[i % colours.length]);
                }
            }
            writer.writeToSequence(new IIOImage(image, null, null), null);
        }
        writer.endWriteSequence();
        output.close();
    }

    /**
     * Drops what an earlier test's app left in static fields: its database helper, with that app's data, the event
     * bus that its screens are still registered with, its Facebook session and its croutons, which hold the queue.
     */
    @Before
    public void resetStaticState() {
        ReflectionHelpers.setStaticField(GifstoryDBFactory.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        com.facebook.Session.setActiveSession(null);
        Crouton.cancelAllCroutons();
    }

    /**
     * Screens that a test leaves open would run on into the next tests: their GIF animations move the shared clock on,
     * and requests still running would reach them and queue their croutons. After each test they are paused, stopped
     * and destroyed, as the system would end them.
     */
    @Before
    public void watchScreens() {
        // The listener is registered on this test's application before any of its screens is
        // created, so created holds all of them in creation order.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(screens);
    }

    @After
    public void endScreens() {
        Instrumentation instrumentation = new Instrumentation();
        // A copy is walked because callActivityOnDestroy reaches onActivityDestroyed, which
        // removes the activity from screens.created during the loop.
        List<Activity> created = new ArrayList<Activity>(screens.created);
        // Newest first, so a screen opened from another ends before the screen that opened it.
        for (int i = created.size() - 1; i >= 0; i--) {
            Activity activity = created.get(i);
            // Only the steps a screen still needs are called: a resumed screen is paused, a
            // started one is stopped, and every one is destroyed.
            if (screens.resumed.contains(activity)) {
                instrumentation.callActivityOnPause(activity);
            }
            if (screens.started.contains(activity)) {
                instrumentation.callActivityOnStop(activity);
            }
            instrumentation.callActivityOnDestroy(activity);
        }
    }

    private static class Screens implements Application.ActivityLifecycleCallbacks {

        /**
         * A list keeps creation order for endScreens; started and resumed are sets because only
         * membership is asked.
         */
        final List<Activity> created = new ArrayList<Activity>();
        final Set<Activity> started = new HashSet<Activity>();
        final Set<Activity> resumed = new HashSet<Activity>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            created.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started.add(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumed.add(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed.remove(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started.remove(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            created.remove(activity);
        }
    }
}
