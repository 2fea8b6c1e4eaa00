/*
 * Starts a Facebook sign-in as soon as the view is created and closes the hosting activity on
 * success, on error, or when the user presses Up. The access token passed on success is not kept
 * here.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.os.Bundle;
import android.view.View;

import by.obtevan.gifstory.R;

import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.UiThread;

@EFragment
public class LinkFacebookFragment extends FacebookAuthFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setUpActionBar(R.string.facebook_auth_title);
		startAuthentication();
	}

	@UiThread
	void startAuthentication() {
		// The sign-in is started from this @UiThread method rather than directly in onViewCreated,
		// so it runs through the generated subclass on the main thread.
		authenticateViaFacebook(true);
	}

	@Override
	protected void onAuthenticated(String accessToken) {
		// The token is ignored here; success only closes the activity.
		getActivity().finish();
	}

	@Override
	protected void onAuthenticationError() {
		super.onAuthenticationError();
		getActivity().finish();
	}

	@OptionsItem(android.R.id.home)
	void onUpMenuItemSelected() {
		getActivity().finish();
	}
	
}
