/*
 * Shows the outcome of a password reset. startInActivity packs the boolean into the arguments
 * under ARG_RESULT and opens the generated fragment through BaseActivity. The annotation framework
 * injects that value into success, and onInjected picks the matching title, message and image.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;

import com.danikula.android.garden.utils.Bundles;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_reset_password_result)
public class ResetPasswordResultFragment extends MessengerFragment {

	private static final String ARG_RESULT = "ArgResult";

	public static void startInActivity(Context context, boolean success) {
		Bundle arguments = Bundles.newBooleanValueBundle(ARG_RESULT, success);
		// The generated ResetPasswordResultFragment_ is started, because it is the class that
		// applies the injection annotations.
		BaseActivity.start(context, ResetPasswordResultFragment_.class, arguments);
	}

	@ViewById(R.id.resultTextView)
	TextView resultTextView;

	/**
	 * Filled from the argument written by startInActivity, so the key must stay ARG_RESULT on both
	 * sides.
	 */
	@FragmentArg(ARG_RESULT)
	boolean success;

	@AfterViews
	void onInjected() {
		// For example, success true gives the "yeah" title, the success message and resetpass_yes;
		// false gives the "noo" title, the fail message and resetpass_no.
		if (success) {
			initResult(R.string.reset_password_result_yeah,
					R.string.reset_password_result_success, R.drawable.resetpass_yes);
		} else {
			initResult(R.string.reset_password_result_noo, R.string.reset_password_result_fail,
					R.drawable.resetpass_no);
		}
	}

	@OptionsItem(android.R.id.home)
	void onUpMenuItemSelected() {
		getActivity().finish();
	}

	private void initResult(int header, int message, int image) {
		setUpActionBar(header);
		resultTextView.setText(message);
		// The image goes in the top slot, above the text; zeros leave the other sides without a
		// drawable.
		resultTextView.setCompoundDrawablesWithIntrinsicBounds(0, image, 0, 0);
	}

}
