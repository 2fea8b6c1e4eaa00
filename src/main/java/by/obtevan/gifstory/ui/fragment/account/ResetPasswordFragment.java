/*
 * Lets the user request a password reset by email. After injection it sets the title and installs
 * EmptinessAndDisablingMediator on the email field and its icon. The menu action sends the
 * recovery request through the messenger and shows a spinner. The messenger's callbacks then hide
 * the spinner and, on success, open the result screen with the server's boolean answer.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.transport.request.auth.PasswordRecoveryRequest;
import by.obtevan.gifstory.transport.response.BooleanResponse;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;
import by.obtevan.gifstory.ui.support.EmptinessAndDisablingMediator;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.utils.UiUtils;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;

@SuppressWarnings("MethodMayBeStatic")
@EFragment(R.layout.fragment_reset_password)
@OptionsMenu(R.menu.reset_password)
public class ResetPasswordFragment extends MessengerFragment {

	@ViewById(R.id.emailEditText)
	EditText emailEditText;
	
	@ViewById(R.id.emailImageView)
	ImageView emailImageView;

	@ViewById(R.id.progressBar)
	ProgressBar progressBar;

	@AfterViews
	void onInjected() {
		setUpActionBar(R.string.reset_password_title);
		EmptinessAndDisablingMediator.install(emailEditText, emailImageView);
	}

	@OptionsItem(R.id.reset_password_menu_item)
	void onResetPasswordMenuItemSelected() {
		String email = emailEditText.getText().toString();
		// An empty field does nothing; text made only of spaces still passes and is sent.
		if (!TextUtils.isEmpty(email)) {
			getMessenger().recoverPassword(email);
			UiUtils.setVisibility(true, progressBar);
			// Hiding the keyboard lets the spinner and the following screen appear unobstructed.
			UiUtils.hideKeyboard(getActivity(), emailEditText);
		}
	}

	@OptionsItem(android.R.id.home)
	void onUpMenuItemSelected() {
		getActivity().finish();
	}

	@Override
	protected void onRequestFinish(Request request) {
		// Callbacks are filtered by request class, so other requests handled by this fragment do
		// not touch the spinner.
		if (request.isSame(PasswordRecoveryRequest.class)) {
			UiUtils.setVisibility(false, progressBar);
		}
	}

	@Override
	protected void onRequestSuccess(Request request, Object result) {
		if (request.isSame(PasswordRecoveryRequest.class)) {
			// Assumes the recovery request yields a BooleanResponse; its value decides which
			// result screen variant is shown.
			BooleanResponse response = (BooleanResponse) result;
			ResetPasswordResultFragment.startInActivity(getActivity(), response.getValue());
		}
	}

}
