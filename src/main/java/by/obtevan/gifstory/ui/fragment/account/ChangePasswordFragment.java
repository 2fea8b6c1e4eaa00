/*
 * Lets the logged-in user set a new password, and asks for the current one only when the account
 * has a known password. The menu action hides the keyboard and validates the three fields. If they
 * pass, it sends the old and new passwords through the messenger and shows a progress view. The
 * request callbacks report success with a crouton and hide the progress once the request finishes,
 * whether it succeeded or failed.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.transport.request.user.ChangePasswordRequest;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.support.EmptinessAndDisablingMediator;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.utils.UiUtils;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_change_password)
@OptionsMenu(R.menu.change_password)
public class ChangePasswordFragment extends MessengerFragment {
    /**
     * Inclusive lower bound: a 4-character new password passes and a 3-character one is rejected.
     */
    private static final int MIN_PASSWORD_LENGTH = 4;

    @ViewById(R.id.currentPasswordContainer)
    View currentPasswordContainer;

    @ViewById(R.id.currentPasswordEditText)
    EditText currentPasswordEditText;

    @ViewById(R.id.currentPasswordImageView)
    ImageView currentPasswordImageView;

    @ViewById(R.id.newPasswordEditText)
    EditText newPasswordEditText;

    @ViewById(R.id.newPasswordImageView)
    ImageView newPasswordImageView;

    @ViewById(R.id.newPasswordAgainEditText)
    EditText newPasswordAgainEditText;

    @ViewById(R.id.newPasswordAgainImageView)
    ImageView newPasswordAgainImageView;

    @ViewById(R.id.progressBar)
    View progress;

    @AfterViews
    void onInjected() {
        setUpActionBar(R.string.change_password_title);
        // The current-password field is visible only for accounts whose password is known, so
        // accounts without one set a password without giving the old one.
        UiUtils.setVisibilityGone(isPasswordKnown(), currentPasswordContainer);
        newPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        currentPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordAgainEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Each field is paired with its image view through the mediator.
        EmptinessAndDisablingMediator.install(newPasswordEditText, newPasswordImageView);
        EmptinessAndDisablingMediator.install(currentPasswordEditText, currentPasswordImageView);
        EmptinessAndDisablingMediator.install(newPasswordAgainEditText, newPasswordAgainImageView);
    }

    @OptionsItem(R.id.menuChangePassword)
    void onChangePasswordMenuItemSelected() {
        hideKeyboard();
        if (isNewPasswordValid()) {
            // For an account with no known password this field is hidden, and its text, usually
            // empty, is sent as the old password.
            String oldPassword = currentPasswordEditText.getText().toString();
            String newPassword = newPasswordEditText.getText().toString();
            getMessenger().changePassword(oldPassword, newPassword);
            // Shown while the request runs and hidden again in onRequestFinish.
            UiUtils.setVisibilityGone(true, progress);
        }
    }

    @Override
    protected void onRequestSuccess(Request request, Object data) {
        if (request.isSame(ChangePasswordRequest.class)) {
            Dialogs.showCrouton(this, R.string.change_password_changed);
        }
    }

    @Override
    protected void onRequestFinish(Request request) {
        if (request.isSame(ChangePasswordRequest.class)) {
            UiUtils.setVisibilityGone(false, progress);
        }
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        hideKeyboard();
        getActivity().finish();
    }

    private void hideKeyboard() {
        UiUtils.hideKeyboard(getActivity(), currentPasswordEditText, newPasswordEditText, newPasswordAgainEditText);
    }

    /**
     * The checks run in order and only the first failure is reported: a required field is empty,
     * then the new password is too short, then the repeat does not match. For example, "abc" typed
     * twice fails on length before equality is checked, while "abcd" and "abce" fail on the
     * mismatch.
     */
    private boolean isNewPasswordValid() {
        boolean isValid = false;
        String currentPassword = currentPasswordEditText.getText().toString();
        String newPassword = newPasswordEditText.getText().toString();
        String newPasswordAgain = newPasswordAgainEditText.getText().toString();
        if ((isPasswordKnown() && TextUtils.isEmpty(currentPassword))
                || TextUtils.isEmpty(newPassword)
                || TextUtils.isEmpty(newPasswordAgain)) {
            Dialogs.showErrorCrouton(this, R.string.change_password_error_empty);
        } else if (newPassword.length() < MIN_PASSWORD_LENGTH) {
            Dialogs.showErrorCrouton(this, R.string.edit_profile_error_short_new_password);
        } else if (!newPassword.equals(newPasswordAgain)) {
            Dialogs.showErrorCrouton(this, R.string.change_password_error_not_equal);
        } else {
            isValid = true;
        }
        return isValid;
    }

    private boolean isPasswordKnown() {
        // Reads the logged-in user from the session on each call, so the session must hold a
        // logged-in user whenever this runs.
        return !AppService.getSession(this).getLoggedInUser().isPasswordUnknown();
    }
}
