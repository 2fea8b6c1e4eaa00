/*
 * Shows an indeterminate progress dialog with a message. newInstance puts the text into the
 * fragment's arguments and onCreateDialog reads it back, so the dialog keeps its message when the
 * fragment is recreated from its arguments.
 */
package by.obtevan.gifstory.ui.fragment.support;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import by.obtevan.gifstory.R;

public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "ArgMessage";

    public static DialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);

        DialogFragment dialogFragment = new ProgressDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public static DialogFragment newInstance(Context context) {
        // The context serves only to look up the loading string once, when the fragment is
        // created.
        return newInstance(context.getString(R.string.loading));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
