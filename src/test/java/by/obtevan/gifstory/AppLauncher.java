/*
 * Starts the app under Robolectric and prints its first screen. start() brings up the local
 * backend before any activity exists, so the app's first requests find it. It then resolves the
 * package's launch intent and builds the launcher through startActivity. The intent the launcher
 * fired during its setup is built into the next screen the same way. print writes that screen's
 * view tree depth-first, one indented line per visible view, and the finally block stops the
 * server whatever fails.
 */
package by.obtevan.gifstory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.obtevan.gifstory.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here: the backend replacement first, then the launcher activity that the
 * manifest declares (Robolectric creates the manifest's application class before it), then the screen that the
 * launcher opens. Prints what that screen shows. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(BackendServer.DEFAULT_PORT);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity launcher = startActivity(launch);
            // The launcher's own queue of started intents gives the intent it fired while it was
            // set up. startActivity reads that intent's component, so the launcher must have
            // started an explicit intent.
            Intent firstScreen = shadowOf(launcher).getNextStartedActivity();
            Activity screen = startActivity(firstScreen);
            System.out.println("Application: " + context.getClass().getName());
            System.out.println("Launcher: " + launcher.getClass().getName());
            System.out.println("First screen: " + screen.getClass().getName() + " " + screen.getTitle());
            print(screen.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // setup() runs the lifecycle up to resume and visible. Idling afterwards runs what those
        // callbacks posted, so the returned screen already shows its first state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id report View.NO_ID, which is -1, so this test keeps
        // getResourceEntryName from being asked about an id that has no resource name.
        if (view.getId() > 0) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
