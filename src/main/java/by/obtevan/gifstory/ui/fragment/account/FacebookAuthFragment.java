/*
 * Base for screens that sign in through the Facebook SDK and then need permission to publish.
 * authenticateViaFacebook opens the active session. The session callback asks for the publish
 * permission if it is missing, fetches the user's profile, saves the Facebook username, token and
 * expiry, may merge the account, and hands the token to onAuthenticated. A failure at login, at
 * the permission step or at the profile fetch ends in onAuthenticationError. The session survives
 * recreation by being saved in instance state and restored in onViewCreated, and this fragment
 * listens to it only between onStart and onStop.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;
import by.obtevan.gifstory.ui.support.Dialogs;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public abstract class FacebookAuthFragment extends MessengerFragment implements Session.StatusCallback {
    private Settings settings;
    /**
     * The permission looked for in the session's granted list, and requested when it is absent.
     */
    private static final String PUBLISHING_PERMISSION = "publish_actions";

    private by.obtevan.gifstory.Session appSession;

    /**
     * Set by each authenticateViaFacebook call, and read when the profile arrives to decide
     * whether to merge.
     */
    protected boolean isMergeAfterAuthentication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a progress layout is shown while the SDK works, and it is inflated without a
        // parent.
        return inflater.inflate(R.layout.just_progress, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        appSession = AppService.getSession(this);
        settings = AppService.getSettings(this);
        // An active session is reused as it is. Otherwise one saved in instance state is restored,
        // and failing that a new one is created, so an active session exists once this runs.
        // onStart, onStop and onActivityResult depend on that.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(getActivity(), null, this, savedInstanceState);
            }
            if (session == null) {
                session = new Session(getActivity());
            }
            Session.setActiveSession(session);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The callback is added on start and removed on stop, so session changes reach this
        // fragment only while it is started.
        Session.getActiveSession().addCallback(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result of the login or permission activity to the session so it can finish
        // opening or updating.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Saved here and restored in onViewCreated when no session is active after recreation.
        Session.saveSession(session, outState);
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if (exception != null) {
            Log.e(GifstoryApplication.LOG_TAG, "Facebook error: " + exception.getMessage(), exception);
        }
        // A failed login ends in an error crouton. Other non-open states produce no callback to
        // subclasses. The publish permission request ends in OPENED_TOKEN_UPDATED, or in the old
        // state with an exception when refused; that outcome is left to RequestPermissionCallback.
        boolean isLoginCanceled = SessionState.CLOSED_LOGIN_FAILED.equals(state);
        if (isLoginCanceled) {
            onAuthenticationError();
        } else if (SessionState.OPENED.equals(state) && exception == null) {
            // An opened session that already holds the permission goes straight to the profile
            // fetch. Otherwise a publish request is made, and its outcome goes to
            // RequestPermissionCallback.
            if (isHasPublishPermission(session)) {
                onPermissionGave(session);
            } else {
                requestPublishPermission(session);
            }
        }
    }


    private void requestPublishPermission(Session session) {
        ArrayList<String> permissions = Lists.newArrayList(PUBLISHING_PERMISSION);
        Session.NewPermissionsRequest publishPermissionsRequest = new Session.NewPermissionsRequest(this, permissions);
        publishPermissionsRequest.setCallback(new RequestPermissionCallback());
        session.requestNewPublishPermissions(publishPermissionsRequest);
    }

    private boolean isHasPublishPermission(Session session) {
        List<String> sessionPermissions = session.getPermissions();
        return sessionPermissions != null && sessionPermissions.contains(PUBLISHING_PERMISSION);
    }

    private void onPermissionGave(Session session) {
        Request.newMeRequest(session, new FetchMyInfoCallback(session)).executeAsync();
    }

    protected void authenticateViaFacebook(boolean isMergeAfterAuthentication) {
        this.isMergeAfterAuthentication = isMergeAfterAuthentication;
        Session session = Session.getActiveSession();
        // A session that is neither opened nor closed is opened for reading directly, with this
        // fragment as its callback. In any other state the SDK's openActiveSession is used, with
        // the login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(this));
        } else {
            Session.openActiveSession(getActivity(), this, true, this);
        }
    }

    private void onMyInfoFetched(Session session, GraphUser user) {
        boolean isLoggedIn = appSession.isLoggedIn();
        // getLoggedInUser is called only when someone is logged in. A merge happens only when all
        // three conditions hold: the user is logged in, has no linked Facebook account, and a
        // merge was requested. For example, a logged-in user who already has a linked account
        // simply signs in.
        boolean hasFacebookAccount = isLoggedIn ? appSession.getLoggedInUser().isHasFacebookAccount() : false;
        if (isLoggedIn && !hasFacebookAccount && isMergeAfterAuthentication) {
            getMessenger().mergeWithFacebook(session.getAccessToken());
        }
        // The info is saved and onAuthenticated is called whether or not a merge was requested.
        settings.saveFacebookInfo(user.getUsername(), session.getAccessToken(),
                session.getExpirationDate());
        onAuthenticated(session.getAccessToken());
    }

    protected void onAuthenticationError() {
        Dialogs.showErrorCrouton(this, R.string.social_authentication_failed);
    }

    /**
     * Receives the session's access token once the profile has been fetched and the settings
     * saved.
     */
    protected abstract void onAuthenticated(String accessToken);

    private class RequestPermissionCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // The session keeps the request's callback, so it is dropped at the request's outcome.
            // Anything other than holding the permission afterwards counts as failure, and the
            // exception may be null.
            session.removeCallback(this);
            if (isHasPublishPermission(session)) {
                onPermissionGave(session);
            } else {
                Log.e(GifstoryApplication.LOG_TAG, "Error giving permission", exception);
                onAuthenticationError();
            }
        }
    }

    private class FetchMyInfoCallback implements Request.GraphUserCallback {
        private Session session;

        private FetchMyInfoCallback(Session session) {
            this.session = session;
        }

        @Override
        public void onCompleted(GraphUser user, Response response) {
            // A response error means there is no profile, so the error path runs and nothing is
            // saved to settings.
            if (response.getError() != null) {
                Log.e(GifstoryApplication.LOG_TAG, "Error fetching user info", response.getError().getException());
                onAuthenticationError();
            } else {
                onMyInfoFetched(session, user);
            }
        }
    }
}
