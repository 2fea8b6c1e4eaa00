// Replacement for the android-garden library (not served): view visibility, keyboard, display size
// and inflation helpers.
package com.danikula.android.garden.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Visible or invisible (still taking its place).
     */
    public static void setVisibility(boolean visible, View... views) {
        for (View view : views) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Visible or gone.
     */
    public static void setVisibilityGone(boolean visible, View... views) {
        for (View view : views) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void hideIfEmpty(TextView... textViews) {
        for (TextView textView : textViews) {
            setVisibilityGone(!TextUtils.isEmpty(textView.getText()), textView);
        }
    }

    public static void hideKeyboard(Activity activity, EditText... editTexts) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (EditText editText : editTexts) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static int getScreenWidthInPixels(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public static int dipToPixels(Context context, int dip) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, displayMetrics);
    }

    public static View inflateUsingConvertView(Context context, View convertView, int layoutId) {
        return convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, null);
    }
}
