/*
 * Offers a list dialog for picking an image source, a photo or the gallery, plus a close button.
 * The list rows come from the ImageChooser enum through a small adapter, so a row's position
 * equals the enum constant's ordinal. That equality is how onClick turns a tapped index back into
 * a choice. The choice goes to a fragment found by the tag stored in the arguments.
 */
package by.obtevan.gifstory.ui.fragment.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import by.obtevan.gifstory.R;

import com.danikula.android.garden.utils.Bundles;
import com.danikula.android.garden.utils.UiUtils;
import com.google.common.base.Preconditions;

public class ImageChoosersDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String CALLBACK_FRAGMENT_TAG = "ArgCallbackFragmentTag";

    /**
     * The callback tag is required here: there is no activity fallback, so the fragment with this
     * tag must implement OnImageChooserSelectedListener.
     */
    public static DialogFragment newInstance(String callbackFragmentTag) {
        DialogFragment dialogFragment = new ImageChoosersDialogFragment();
        Bundle args = Bundles.newStringValueBundle(CALLBACK_FRAGMENT_TAG, callbackFragmentTag);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public interface OnImageChooserSelectedListener {
        void onPhotoChooserSelected();
        void onGalleryChooserSelected();
    }

    /**
     * The declaration order is the row order in the dialog and decides the indexes onClick
     * receives, so reordering or adding constants changes both.
     */
    private enum ImageChooser {
        PHOTO(R.string.image_chooser_photo),
        GALLERY(R.string.image_chooser_gallery);

        private int nameId;

        ImageChooser(int nameId) {
            this.nameId = nameId;
        }

        public int getNameId() {
            return nameId;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Checks that the callback tag is in the arguments before the dialog is built.
        Bundles.checkContains(getArguments(), CALLBACK_FRAGMENT_TAG);
        // The close button has a null listener, so pressing it dismisses the dialog without
        // calling back.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.image_chooser_choose_a_photo))
                .setNegativeButton("Close", null)
                .setAdapter(new ImageChoosersAdapter(getActivity()), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        // The dialog is dismissed before the callback runs, so the listener is free to start
        // another screen or dialog.
        dialog.dismiss();
        OnImageChooserSelectedListener callback = getCallback();
        // Tapping the second row gives index 1, which equals GALLERY.ordinal(), so
        // onGalleryChooserSelected is called.
        if (index == ImageChooser.PHOTO.ordinal()) {
            callback.onPhotoChooserSelected();
        } else if (index == ImageChooser.GALLERY.ordinal()) {
            callback.onGalleryChooserSelected();
        } else {
            throw new IllegalArgumentException("Unexpected index " + index);
        }
    }

    /**
     * If no fragment carries the tag, the lookup gives null and checkArgument throws
     * IllegalArgumentException.
     */
    private OnImageChooserSelectedListener getCallback() {
        String callbackFragmentTag = Bundles.getRequiredStringValue(getArguments(), CALLBACK_FRAGMENT_TAG);
        Fragment callbackFragment = getFragmentManager().findFragmentByTag(callbackFragmentTag);
        String errorMessage = "Target fragment must implement OnImageChooserSelectedListener!";
        Preconditions.checkArgument(callbackFragment instanceof OnImageChooserSelectedListener, errorMessage);
        return (OnImageChooserSelectedListener) callbackFragment;
    }

    /**
     * Serves the ImageChooser constants as list rows, with position, item id and ordinal all the
     * same number.
     */
    private static final class ImageChoosersAdapter extends BaseAdapter {

        private Context context;

        public ImageChoosersAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast requires row_image_chooser to have a TextView as its root view.
            TextView view = (TextView) UiUtils.inflateUsingConvertView(context, convertView, R.layout.row_image_chooser);
            ImageChooser imageChooser = (ImageChooser) getItem(position);
            // getNameId is a string resource id, so the row shows the localized name.
            view.setText(imageChooser.getNameId());
            return view;
        }

        @Override
        public int getCount() {
            // The count follows the enum, so a new constant shows up as a row on its own but still
            // needs a branch in onClick.
            return ImageChooser.values().length;
        }

        @Override
        public Object getItem(int position) {
            return ImageChooser.values()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

}
