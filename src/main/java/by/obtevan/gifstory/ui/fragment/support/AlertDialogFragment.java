/*
 * Shows a yes/no alert dialog and reports the pressed button to a listener, passing along the
 * dialog's own fragment tag. The factory stores the title, message and an optional callback
 * fragment tag in the arguments, so they survive recreation of the fragment. When a button is
 * pressed, the listener is looked up fresh each time. The lookup tries the fragment with the
 * stored tag first, then falls back to the hosting activity.
 */
package by.obtevan.gifstory.ui.fragment.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import by.obtevan.gifstory.R;

import com.danikula.android.garden.utils.Bundles;
import com.google.common.base.Preconditions;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_TITLE = "ArgTitle";
    private static final String ARG_MESSAGE = "ArgMessage";
    private static final String CALLBACK_FRAGMENT_TAG = "ArgCallbackFragmentTag";

    /**
     * A null targetFragmentTag leaves the key out of the arguments entirely, and that missing key
     * is what makes getCallback use the activity instead.
     */
    public static DialogFragment newInstance(String targetFragmentTag, String title, String message) {

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        if (targetFragmentTag != null) {
            args.putString(CALLBACK_FRAGMENT_TAG, targetFragmentTag);
        }

        DialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Both methods receive the tag this dialog was shown with, so one listener can tell apart
     * several alert dialogs.
     */
    public interface OnDialogButtonsClickListener {
        void onNegativeButtonClick(String dialogTag);
        void onPositiveButtonClick(String dialogTag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The same object handles both buttons; onClick tells them apart by the button constant.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(getString(R.string.image_chooser_yes), this)
                .setNegativeButton(getString(R.string.image_chooser_no), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener is resolved before the button is checked, so a missing listener throws even
        // for a valid button.
        OnDialogButtonsClickListener callback = getCallback();
        switch (which) {
            case AlertDialog.BUTTON_NEGATIVE:
                callback.onNegativeButtonClick(getTag());
                break;
            case AlertDialog.BUTTON_POSITIVE:
                callback.onPositiveButtonClick(getTag());
                break;
            // Only the two buttons added in onCreateDialog can reach here, so any other value is
            // reported as an error.
            default:
                throw new IllegalArgumentException("Unexpected index " + which);
        }
    }

    /**
     * Reads the listener from the current FragmentManager or activity on every click instead of
     * keeping a reference.
     */
    private OnDialogButtonsClickListener getCallback() {
        OnDialogButtonsClickListener listener;
        // If the tag is stored but no fragment with it exists, findFragmentByTag gives null, the
        // instanceof check fails and checkArgument throws IllegalArgumentException.
        if (getArguments().containsKey(CALLBACK_FRAGMENT_TAG)) {
            String callbackFragmentTag = Bundles.getRequiredStringValue(getArguments(), CALLBACK_FRAGMENT_TAG);
            Fragment callbackFragment = getFragmentManager().findFragmentByTag(callbackFragmentTag);
            String errorMessage = "Target fragment must implement OnDialogButtonsClickListener!";
            Preconditions.checkArgument(callbackFragment instanceof OnDialogButtonsClickListener, errorMessage);
            listener = (OnDialogButtonsClickListener) callbackFragment;
        } else if (getActivity() instanceof OnDialogButtonsClickListener) {
            listener = (OnDialogButtonsClickListener) getActivity();
        } else {
            throw new IllegalArgumentException("Neither called fragment and activity doesn't implement OnDialogButtonsClickListener");
        }
        return listener;
    }
}
