package by.obtevan.gifstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.Callable;

import by.obtevan.gifstory.server.Data;
import by.obtevan.gifstory.ui.BaseFullScreenActivity;
import by.obtevan.gifstory.ui.MainActivity_;
import by.obtevan.gifstory.ui.StartActivity;
import by.obtevan.gifstory.ui.fragment.account.WelcomeFragment_;

import org.junit.Test;

public class AccountJobsTest extends AppTestBase {

    /** Jobs 1 and 3: the launcher routes to the welcome screen, and "look around" signs in as a guest. */
    @Test
    public void launchAndSignInAsGuest() throws Exception {
        Activity start = startActivity(StartActivity.class, new Intent(app, StartActivity.class));
        final Activity welcome = startNextActivity();
        assertEquals(BaseFullScreenActivity.class, welcome.getClass());
        assertTrue(((BaseFullScreenActivity) welcome).getSupportFragmentManager().getFragments().get(0) instanceof WelcomeFragment_);

        click(welcome, R.id.signInAsGuestButton);
        waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return shadowNextIs(welcome, MainActivity_.class);
            }
        });
        Data.User guest = server.users().get(0);
        assertFalse(guest.personalized);
        assertEquals(guest.id, AppService.getSession(app).getLoggedInUserId());
        assertEquals(guest.id, AppService.getStorage(app).getUser(guest.id).get().getId());
        assertTrue(AppService.getSettings(app).isTokenExist());
    }

    private static boolean shadowNextIs(Activity from, Class<?> activityClass) {
        Intent next = org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName());
    }
}
