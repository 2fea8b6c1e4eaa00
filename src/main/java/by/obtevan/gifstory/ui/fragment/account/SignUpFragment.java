/*
 * Turns a guest session into a real account, either by email and password or by a Facebook token.
 * The screen refuses to start unless the session is a guest one. The save menu item validates the
 * fields and sends a personalize request. The Facebook button uses the inherited Facebook flow,
 * and onAuthenticated forwards the token it returns. Both requests share one progress bar, and
 * success on either opens the next screen: the profile editor or the main activity, chosen by the
 * isStartEditProfile argument.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.transport.request.auth.PersonalizeRequest;
import by.obtevan.gifstory.transport.request.auth.SocialAuthorizationRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.MainActivity;
import by.obtevan.gifstory.ui.fragment.ProfileEditFragment_;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.utils.Bundles;
import com.danikula.android.garden.utils.UiUtils;
import com.google.common.base.Preconditions;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;

@EFragment
@OptionsMenu(R.menu.create_profile)
public class SignUpFragment
        extends FacebookAuthFragment {

    /**
     * Bundle key shared by createArguments and the injected isStartEditProfile field. Changing one
     * without the other breaks the argument.
     */
    private static final String ARG_EDIT_PROFILE = "isStartEditProfile";
    private static final int MIN_PASSWORD_LENGTH = 4;

    @ViewById(R.id.emailEditText)
    EditText emailEditText;

    @ViewById(R.id.passwordEditText)
    EditText passwordEditText;

    @ViewById(R.id.progressBar)
    ProgressBar progressBar;

    @FragmentArg(ARG_EDIT_PROFILE)
    boolean isStartEditProfile;

    /**
     * Builds this fragment's argument bundle. Pass true to open the profile editor after success.
     */
    public static Bundle createArguments(boolean isStartEditProfile) {
        return Bundles.newBooleanValueBundle(ARG_EDIT_PROFILE, isStartEditProfile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root view.
        return inflater.inflate(R.layout.fragment_sign_up, null);
    }

    @AfterViews
    void onInjected() {
        Session session = AppService.getSession(this);
        // Throws IllegalArgumentException if anyone but a guest reaches this screen.
        Preconditions.checkArgument(session.isLoggedInAsGuest(), "This fragment can be used only for legged in guests!");
        setUpActionBar(R.string.create_profile_title);
    }

    @Click(R.id.loginViaFacebookButton)
    void onLoginViaFacebookButtonClick() {
        authenticateViaFacebook(false);
    }

    /**
     * Called by the inherited Facebook flow with the access token. The progress bar appears only
     * once the token is in hand.
     */
    @Override
    protected void onAuthenticated(String token) {
        getMessenger().authorizeByFacebook(token);
        UiUtils.setVisibility(true, progressBar);
    }

    @OptionsItem(R.id.menuSaveProfile)
    void onSaveProfileMenuItemSelected() {
        if (validate()) {
            String email = emailEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            getMessenger().personalize(email, password);

            UiUtils.hideKeyboard(getActivity(), emailEditText, passwordEditText);
            UiUtils.setVisibility(true, progressBar);
        }
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

    /**
     * Checks run in order and report only the first problem. For example, email "bob" with
     * password "12" gets the email error, not the length error. A valid email with "abcd" passes,
     * because four characters meet MIN_PASSWORD_LENGTH. The empty-fields error fires only when
     * both fields are empty; if just one is empty, the email or length check catches it.
     */
    private boolean validate() {
        boolean valid = false;

        CharSequence login = emailEditText.getText();
        CharSequence password = passwordEditText.getText();

        if (TextUtils.isEmpty(login) && TextUtils.isEmpty(password)) {
            Dialogs.showErrorCrouton(this, R.string.change_password_error_empty);
        } else if (!GifstoryUtils.isValidEmail(login.toString())){
            Dialogs.showErrorCrouton(this, R.string.edit_profile_error_email);
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            Dialogs.showErrorCrouton(this, R.string.edit_profile_error_short_new_password);
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    protected void onRequestFinish(Request request) {
        // Covers both requests this screen sends, so the bar hides whichever path the user took.
        if (request.isSame(PersonalizeRequest.class, SocialAuthorizationRequest.class)) {
            UiUtils.setVisibility(false, progressBar);
        }
    }

    @Override
    protected void onRequestSuccess(Request request, Object result) {
        if (request.isSame(PersonalizeRequest.class, SocialAuthorizationRequest.class)) {
            startFragment();
        }
    }

    /**
     * With the flag set, the editor opens and this activity finishes, so pressing back does not
     * return here. Otherwise MainActivity is started with clear-top.
     */
    private void startFragment() {
        if (isStartEditProfile) {
            BaseActivity.start(getActivity(), ProfileEditFragment_.class);
            getActivity().finish();
        } else {
            MainActivity.startClearTop(getActivity());
        }
    }
}
