/*
 * Entry router: on creation it opens the full-screen welcome fragment for users who are not logged
 * in, otherwise MainActivity with clear-top. It stays in the back stack, and onRestart finishes
 * it, so coming back to it closes it. restartApplication starts it again with
 * FLAG_ACTIVITY_CLEAR_TOP to run the same choice.
 */
package by.obtevan.gifstory.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.ui.fragment.account.WelcomeFragment_;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Session session = AppService.getSession(this);
        // Login state alone chooses between the welcome flow and the main screen.
        if (!session.isLoggedIn()) {
            BaseFullScreenActivity.startFullScreen(this, WelcomeFragment_.class);
        } else {
            MainActivity.startClearTop(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Leaves the stack when the user navigates back to it.
        finish();
    }

    public static void restartApplication(Context context) {
        Intent intent = new Intent(context, StartActivity.class);
        // If StartActivity is already in the task, the activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
