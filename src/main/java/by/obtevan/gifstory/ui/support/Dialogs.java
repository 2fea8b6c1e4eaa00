/*
 * Static helpers for the app's user messages: croutons styled as success or error, long toasts,
 * yes/no alert fragments, a date picker and one shared progress dialog. The crouton overloads all
 * end in the private showCrouton, which builds the style and shows the text on the given activity.
 * Progress dialogs are shown and found under one fixed tag. Because of that shared tag,
 * hideProgressDialog can dismiss whichever progress dialog is open without holding a reference to
 * it.
 */
package by.obtevan.gifstory.ui.support;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.event.CroutonEvent;
import by.obtevan.gifstory.ui.fragment.support.AlertDialogFragment;
import by.obtevan.gifstory.ui.fragment.support.ProgressDialogFragment;
import by.obtevan.gifstory.utils.Dates;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;
import java.util.Date;

public class Dialogs {

    /**
     * One tag for every progress dialog, so show and hide calls from different fragments refer to
     * the same one.
     */
    private static final String PROGRESS_DIALOG_TAG = Dialogs.class.getName().concat(".TagProgress");

    /**
     * Unlike the other overloads, this needs no activity: it posts a sticky event on the default
     * EventBus, so a subscriber that registers later still gets the most recent one.
     */
    public static void showCrouton(String text, boolean isError) {
        CroutonEvent event = new CroutonEvent(text, isError);
        EventBus.getDefault().postSticky(event);
    }

    public static void showCrouton(Activity activity, String text) {
        showCrouton(activity, text, Style.CONFIRM, R.drawable.bg_alert_success);
    }

    public static void showCrouton(Fragment fragment, int stringId) {
        showCrouton(fragment.getActivity(), fragment.getString(stringId));
    }

    public static void showErrorCrouton(Activity activity, String text) {
        showCrouton(activity, text, Style.ALERT, R.drawable.bg_alert_error);
    }

    public static void showErrorCrouton(Fragment fragment, String text) {
        showErrorCrouton(fragment.getActivity(), text);
    }

    public static void showErrorCrouton(Fragment fragment, int stringId) {
        showErrorCrouton(fragment.getActivity(), fragment.getString(stringId));
    }

    public static void showErrorCrouton(Activity activity, int stringId) {
        showErrorCrouton(activity, activity.getString(stringId));
    }

    public static void showLongToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts from the given base style and overrides only the background drawable and the text
     * size.
     */
    private static void showCrouton(Activity activity, String text, Style style, int bgId) {
        Style croutonStyle = new Style.Builder(style)
                .setBackgroundDrawable(bgId)
                .setTextSize(activity.getResources().getDimensionPixelSize(R.dimen.small_text_size))
                .build();
        Crouton.showText(activity, text, croutonStyle);
    }

    /**
     * The owner fragment's tag becomes the callback tag, and a fragment without a tag passes null,
     * which leaves the activity as the listener. The dialog is shown under the AlertDialogFragment
     * class name, so that name is the tag the listener receives.
     */
    public static void showAlertDialogFragment(Fragment fragment, String title, String message) {
        DialogFragment dialog = AlertDialogFragment.newInstance(fragment.getTag(), title, message);
        dialog.show(fragment.getFragmentManager(), AlertDialogFragment.class.getName());
    }

    public static void showAlertDialogFragment(Fragment fragment, int titleId, int messageId) {
        showAlertDialogFragment(fragment, fragment.getString(titleId), fragment.getString(messageId));
    }

    /**
     * Opens on today's date unless a non-empty date string is given, which is then parsed with
     * Dates.parseServerDayDate.
     */
    public static void showDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener callback, String dateAsString) {
        Calendar calendar = Calendar.getInstance();

        if (!TextUtils.isEmpty(dateAsString)) {
            Date date = Dates.parseServerDayDate(dateAsString);
            calendar.setTime(date);
        }

        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed on unchanged.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(context, callback, year, month, day);
        dialog.show();
    }

    /**
     * The message is read through the activity, so the fragment has to be attached when this is
     * called.
     */
    public static void showProgressDialog(Fragment fragment, int loadingMessageId) {
        String loadingMessage = fragment.getActivity().getString(loadingMessageId);
        DialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(loadingMessage);
        progressDialogFragment.show(fragment.getFragmentManager(), PROGRESS_DIALOG_TAG);
    }

    public static void showProgressDialog(Fragment fragment) {
        DialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(fragment.getActivity());
        progressDialogFragment.show(fragment.getFragmentManager(), PROGRESS_DIALOG_TAG);
    }

    /**
     * Does nothing when no progress dialog is currently registered under the shared tag.
     */
    public static void hideProgressDialog(Fragment fragment) {
        FragmentManager fm = fragment.getFragmentManager();
        DialogFragment progressDialogFragment = (DialogFragment) fm.findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }
    }

    public static void showNotImplemented(Fragment fragment) {
        showErrorCrouton(fragment.getActivity(), R.string.dialog_error_not_implemented_yet);
    }
}
