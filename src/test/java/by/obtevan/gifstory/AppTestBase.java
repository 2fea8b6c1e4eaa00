package by.obtevan.gifstory;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.Callable;

import by.obtevan.gifstory.server.BackendServer;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.AnonymousResponse;
import by.obtevan.gifstory.transport.response.AuthorizationResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against a fresh backend replacement on the port the app's endpoint names, in a fresh app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static final long TIMEOUT_MS = 20000;

    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() throws IOException {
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
            idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    protected static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T startActivity(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idleMainLooper();
        return activity;
    }

    /**
     * Starts the activity that the given one asked for, as the system would.
     */
    protected static Activity startNextActivity(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("No activity was started by " + from);
        }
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
        idleMainLooper();
    }

    /**
     * Another user of the backend, driven through the app's own WebClient.
     */
    protected static WebClient newSignedInClient() throws Exception {
        WebClient client = new WebClient(BackendServer.DEFAULT_API_KEY, false, false, true);
        AnonymousResponse anonymous = client.createAnonymous();
        AuthorizationResponse authorization = client.signIn(anonymous.getEmail(), anonymous.getPassword());
        client.setToken(authorization.getToken());
        return client;
    }
}
