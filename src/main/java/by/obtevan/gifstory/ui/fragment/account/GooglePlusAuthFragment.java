/*
 * Signs in with Google+ through a PlusClientFragment looked up by this fragment's tag, and shows
 * only a progress layout meanwhile. Sign-in is started on every onStart, activity results are
 * handed to that fragment, and a successful sign-in closes the host activity.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.content.Intent;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;
import by.obtevan.gifstory.ui.support.OnActivityResultListener;

import com.google.android.gms.plus.PlusClient;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;

@EFragment(R.layout.just_progress)
public class GooglePlusAuthFragment extends MessengerFragment implements PlusClientFragment.OnSignInListener, OnActivityResultListener {
    /**
     * Request code passed to each signIn call.
     */
    private static final int REQUEST_CODE_PLUS_CLIENT_FRAGMENT = 324;

    private PlusClientFragment plusClientFragment;

    @AfterViews
    void onInjected() {
        setUpActionBar(R.string.google_auth_title);
        plusClientFragment = PlusClientFragment.getPlusClientFragment(getActivity(), getTag());
    }

    @Override
    public void onStart() {
        super.onStart();
        plusClientFragment.signIn(REQUEST_CODE_PLUS_CLIENT_FRAGMENT);
    }

    @Override
    public void onSignedIn(PlusClient plusClient) {
        getActivity().finish();
    }

    @Override
    public void onSignInFailed() {

    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Every result is passed on whatever its request code, and super is not called.
        plusClientFragment.handleOnActivityResult(requestCode, responseCode, intent);
    }
}
