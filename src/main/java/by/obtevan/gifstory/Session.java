/*
 * Tracks the in-memory login state, the logged-in user, the time of the last activity pause and a
 * restores count. The state is derived from the user passed in: anonymous users become guests,
 * other users become normal users, and no user means not logged in. Instances are created only
 * within this package; other code reaches the application's single session through get().
 */
package by.obtevan.gifstory;

import android.content.Context;
import android.support.v4.app.Fragment;

import by.obtevan.gifstory.model.User;

import com.google.common.base.Preconditions;

public class Session   {

    public static final int SHOW_WELCOME_GUEST_SCREEN_EVERY_RESTORES_COUNT = 10;

    /**
     * state and loggedInUser are volatile so reads on other threads see the latest login; the time
     * and count fields have no such guarantee.
     */
    private volatile State state;
    private volatile User loggedInUser;
    private long lastPausedActivityTime;
    private int restoresCount;

    Session(int restoresCount, User loggedInUser) {
        if (loggedInUser != null) {
            setLoggedInUser(loggedInUser);
        } else {
            state = State.NOT_LOGGED_IN;
        }
        this.restoresCount = restoresCount;
    }

    Session(int restoresCount) {
        this(restoresCount, null);
    }

    public static Session get(Context context) {
        return AppService.getSession(context);
    }

    public static Session get(Fragment fragment) {
        return AppService.getSession(fragment);
    }

    public User getLoggedInUser() {
        return loggedInUser;
    }

    /**
     * When nobody is logged in, this throws IllegalArgumentException instead of returning an id; a
     * guest counts as logged in.
     */
    public long getLoggedInUserId() {
        Preconditions.checkArgument(isLoggedIn(), "User is not logged in!");
        return getLoggedInUser().getId();
    }

    public void setLoggedInUser(User user) {
        loggedInUser = Preconditions.checkNotNull(user, "User must be not null!");
        state = user.isAnonymous() ? State.LOGGED_IN_AS_GUEST : State.LOGGED_IN;
    }

    /**
     * Resetting restoresCount means a guest who logs in afterwards sees the welcome screen on the
     * first check, since 0 % 10 == 0.
     */
    public void logout() {
        loggedInUser = null;
        state = State.NOT_LOGGED_IN;
        restoresCount = 0;
    }

    public void onCurrentActivityPaused() {
        lastPausedActivityTime = System.currentTimeMillis();
    }

    public long getLastPausedActivityTime() {
        return lastPausedActivityTime;
    }

    public void incrementRestoresCount() {
        restoresCount++;
    }

    /**
     * True for a guest when the count is a multiple of 10: for example 0, 10 and 20 show the
     * screen, while 7 does not.
     */
    public boolean isNeededToShowWelcomeGuestScreen() {
        return isLoggedInAsGuest() && restoresCount % SHOW_WELCOME_GUEST_SCREEN_EVERY_RESTORES_COUNT == 0;
    }

    public int getRestoresCount() {
        return restoresCount;
    }

    public boolean isLoggedInAsNormalUser() {
        return State.LOGGED_IN.equals(state);
    }

    public boolean isLoggedInAsGuest() {
        return State.LOGGED_IN_AS_GUEST.equals(state);
    }

    public boolean isLoggedIn() {
        return isLoggedInAsGuest() || isLoggedInAsNormalUser();
    }

    public static boolean isLoggedIn(Context context) {
        return AppService.getSession(context).isLoggedIn();
    }

    private enum State {
        NOT_LOGGED_IN,
        LOGGED_IN_AS_GUEST,
        LOGGED_IN
    }
}
