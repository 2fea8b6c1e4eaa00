/*
 * Lets a user sign in with an email and password. Once the views are bound, each text field is
 * paired with its icon and the password is masked. The sign-in menu item checks that both fields
 * are non-empty, hands the pair to the messenger and shows a progress bar. Replies come back
 * through the request callbacks: a finished sign-in request hides the bar, and a successful one
 * restarts the application. The other menu items fill both fields from a fixed set of preset
 * accounts.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.transport.request.auth.SignInRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.StartActivity;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.support.EmptinessAndDisablingMediator;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.utils.UiUtils;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_sign_in)
public class SignInFragment extends MessengerFragment {

    @ViewById(R.id.emailEditText)
    EditText emailEditText;

    @ViewById(R.id.emailImageView)
    ImageView emailImageView;

    @ViewById(R.id.passwordEditText)
    EditText passwordEditText;

    @ViewById(R.id.passwordImageView)
    ImageView passwordImageView;

    @ViewById(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Runs once the annotated view fields are set, so it may use them. It installs one mediator
     * per text field, which ties that field to its icon.
     */
    @AfterViews
    void onInjected() {
        setUpActionBar(R.string.sign_in_title);
        EmptinessAndDisablingMediator.install(emailEditText, emailImageView);
        EmptinessAndDisablingMediator.install(passwordEditText, passwordImageView);
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sign_in, menu);
    }

    /**
     * With both fields filled, the request is sent, then the keyboard is hidden and the progress
     * bar shown. The bar stays up until onRequestFinish sees the sign-in request. With either
     * field empty, nothing is sent and an error crouton appears instead.
     */
    @OptionsItem(R.id.menuSignIn)
    void onSignInMenuItemSelected() {
        if (validate()) {
            String login = emailEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            getMessenger().signIn(login, password);

            UiUtils.hideKeyboard(getActivity(), emailEditText, passwordEditText);
            UiUtils.setVisibility(true, progressBar);
        } else {
            Dialogs.showErrorCrouton(this, R.string.change_password_error_empty);
        }
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

    /**
     * Each preset item below only copies one account's login and password into the fields. Signing
     * in still needs the sign-in item.
     */
    @OptionsItem(R.id.menuSignInAsDanik)
    void onDanikItemSelected() {
        fillFields(Account.DANIK);
    }

    @OptionsItem(R.id.menuSignInAsPacifist)
    void onPacifistMenuItemSelected() {
        fillFields(Account.PACIFIST);
    }

    @OptionsItem(R.id.menuSignInAsMetalist)
    void onMetalistMenuItemSelected() {
        fillFields(Account.METALITS);
    }

    @OptionsItem(R.id.menuSignInAsWata)
    void onWataMenuItemSelected() {
        fillFields(Account.WATA);
    }

    @OptionsItem(R.id.menuSignInAsGreen)
    void onBylVasiaMenuItemSelected() {
        fillFields(Account.GREEN);
    }

    @OptionsItem(R.id.menuSignInAsBlue)
    void onDimaMenuItemSelected() {
        fillFields(Account.BLUE);
    }

    @OptionsItem(R.id.menuSignInAsBlack)
    void onSpringMenuItemSelected() {
        fillFields(Account.BLACK);
    }

    @OptionsItem(R.id.menuSignInAsDima)
    void onBiryukMenuItemSelected() {
        fillFields(Account.DIMA);
    }

    @OptionsItem(R.id.menuSignInAsRed)
    void onSummerMenuItemSelected() {
        fillFields(Account.RED);
    }

    /**
     * Replaces any text already typed in both fields.
     */
    private void fillFields(Account account) {
        emailEditText.setText(account.login);
        passwordEditText.setText(account.password);
    }

    /**
     * Opens the reset-password fragment through BaseActivity.start, passing this fragment as the
     * starting point.
     */
    @Click(R.id.forgotPasswordTextView)
    void onForgotPasswordTextViewClick() {
        BaseActivity.start(this, ResetPasswordFragment_.class);
    }

    /**
     * True only when both fields hold at least one character. A single space counts as filled,
     * because no trimming is done.
     */
    private boolean validate() {
        CharSequence login = emailEditText.getText();
        CharSequence password = passwordEditText.getText();

        return !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password);
    }

    /**
     * Filters by request class, so callbacks for other requests sent through the shared messenger
     * leave the progress bar alone.
     */
    @Override
    protected void onRequestFinish(Request request) {
        if (request.isSame(SignInRequest.class)) {
            UiUtils.setVisibility(false, progressBar);
        }
    }

    @Override
    protected void onRequestSuccess(Request request, Object result) {
        if (request.isSame(SignInRequest.class)) {
            // A successful sign-in restarts the whole application instead of returning to a
            // previous screen.
            StartActivity.restartApplication(getActivity());
        }
    }

    /**
     * Fixed login and password pairs offered by the menu items; each constant also carries a
     * numeric user id.
     */
    private static enum Account {

        DANIK("user1@mail.example", "PASSWORD_PLACEHOLDER", -1L),
        GREEN("green", "PASSWORD_PLACEHOLDER", 45731L),
        BLUE("blue", "PASSWORD_PLACEHOLDER", 45732L),
        BLACK("black", "PASSWORD_PLACEHOLDER", 45733L),
        RED("red", "PASSWORD_PLACEHOLDER", 45734L),
        ONE23("user2@mail.example", "PASSWORD_PLACEHOLDER", 35089L),
        PACIFIST("user3@mail.example", "PASSWORD_PLACEHOLDER", 53288L),
        METALITS("user4@mail.example", "PASSWORD_PLACEHOLDER", 53291L),
        WATA("user5@mail.example", "PASSWORD_PLACEHOLDER", 53290L),
        DIMA("user6@mail.example", "PASSWORD_PLACEHOLDER", 0L);

        private final String login;

        private final String password;

        private final long userId;

        Account(String login, String password, long userId) {
            this.login = login;
            this.password = password;
            this.userId = userId;
        }
    }
}
