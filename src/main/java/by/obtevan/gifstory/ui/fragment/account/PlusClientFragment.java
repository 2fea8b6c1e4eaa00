/*
 * Manages one PlusClient per listener tag from a fragment with no view, so the connection follows
 * the activity's start and stop. getPlusClientFragment finds or adds the fragment and binds the
 * current activity. signIn then either reports success at once or stores signInRequestCode, which
 * lets onConnectionFailed start the resolution screen. The activity must forward onActivityResult
 * to handleOnActivityResult, so that a resolved failure reconnects.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

/**
 * A headless fragment that keeps a PlusClient connected while its activity is started. A silent
 * connection tells whether the user is signed in; signIn also resolves a failed connection (the
 * account chooser, the consent screen), whose result comes back through handleOnActivityResult.
 * Results go to the fragment with the listener tag, or else to the activity.
 */
public class PlusClientFragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * A fragment's tag is this prefix plus the listener tag, so each listener gets its own
     * fragment.
     */
    private static final String TAG_PREFIX = PlusClientFragment.class.getName().concat(".Tag");
    private static final String ARG_LISTENER_TAG = "ArgListenerTag";
    /**
     * Marks that no sign-in is in progress; a connection attempt is then silent.
     */
    private static final int NO_REQUEST = -1;

    /**
     * Set on every getPlusClientFragment call, so after the activity is recreated it points at the
     * new one.
     */
    private FragmentActivity activity;
    private PlusClient plusClient;
    private int signInRequestCode = NO_REQUEST;

    public interface OnSignInListener {
        void onSignedIn(PlusClient plusClient);
        void onSignInFailed();
    }

    /**
     * The fragment is found by the listener's tag, or added if there is none yet. It is usable at
     * once, before the fragment manager attaches it.
     */
    public static PlusClientFragment getPlusClientFragment(FragmentActivity activity, String listenerTag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tag = TAG_PREFIX + listenerTag;
        PlusClientFragment fragment = (PlusClientFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            Bundle args = new Bundle();
            args.putString(ARG_LISTENER_TAG, listenerTag);
            fragment = new PlusClientFragment();
            fragment.setArguments(args);
            // The fields are set directly below rather than in a lifecycle callback, which is what
            // makes the fragment usable before it is attached.
            fragmentManager.beginTransaction().add(fragment, tag).commit();
        }
        fragment.activity = activity;
        // Created once per fragment instance; this fragment receives both the connection and the
        // failure callbacks.
        if (fragment.plusClient == null) {
            fragment.plusClient = new PlusClient(activity, fragment, fragment);
        }
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With signInRequestCode at NO_REQUEST, a failure here only reports onSignInFailed.
        if (!plusClient.isConnected()) {
            plusClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the connect in onStart, so the client is only connected while the activity is
        // started.
        plusClient.disconnect();
    }

    /**
     * requestCode must differ from NO_REQUEST (-1), or a failed connection will not show a
     * resolution.
     */
    public void signIn(int requestCode) {
        if (plusClient.isConnected()) {
            getListener().onSignedIn(plusClient);
        } else {
            // Storing the code is what lets onConnectionFailed start the resolution.
            signInRequestCode = requestCode;
            plusClient.connect();
        }
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so the activity can forward all of them.
        if (requestCode == signInRequestCode) {
            signInRequestCode = NO_REQUEST;
            if (resultCode == Activity.RESULT_OK) {
                // Connecting again ends in onConnected or in onConnectionFailed.
                plusClient.connect();
            } else {
                getListener().onSignInFailed();
            }
        }
    }

    public boolean isAuthenticated() {
        return plusClient.isConnected();
    }

    public PlusClient getClient() {
        return plusClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Clearing the code makes a later reconnect, for example in onStart, silent again.
        signInRequestCode = NO_REQUEST;
        getListener().onSignedIn(plusClient);
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Only a requested sign-in shows the resolution; a silent connection just fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (signInRequestCode != NO_REQUEST && connectionResult.hasResolution()) {
            try {
                // The result comes back with signInRequestCode. The code stays set, so
                // handleOnActivityResult can match it.
                connectionResult.startResolutionForResult(activity, signInRequestCode);
                return;
            } catch (IntentSender.SendIntentException e) {
                // The resolution could not start, so the attempt counts as failed.
                signInRequestCode = NO_REQUEST;
            }
        }
        getListener().onSignInFailed();
    }

    private OnSignInListener getListener() {
        // getPlusClientFragment always sets this argument.
        String listenerTag = getArguments().getString(ARG_LISTENER_TAG);
        Fragment listenerFragment = activity.getSupportFragmentManager().findFragmentByTag(listenerTag);
        // A fragment with the listener tag is used only if it implements OnSignInListener;
        // otherwise the activity must implement it.
        return (OnSignInListener) (listenerFragment instanceof OnSignInListener ? listenerFragment : activity);
    }
}
