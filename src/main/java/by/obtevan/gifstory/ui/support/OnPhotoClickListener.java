/*
 * Opens the details of a photo when its view is tapped. A photo marked not valid keeps a listener
 * but ignores taps.
 */
package by.obtevan.gifstory.ui.support;

import android.view.View;

import by.obtevan.gifstory.ui.fragment.PhotoDetailsFragment;

public final class OnPhotoClickListener implements View.OnClickListener {

    private long photoId;
    private boolean isValid;

    public OnPhotoClickListener(long photoId, boolean isValid) {
        this.photoId = photoId;
        this.isValid = isValid;
    }

    public static void install(long photoId, boolean isValid, View view) {
        view.setOnClickListener(new OnPhotoClickListener(photoId, isValid));
    }

    @Override
    public void onClick(View v) {
        // When isValid is false, the tap is consumed with no visible effect.
        if (isValid) {
            PhotoDetailsFragment.startInActivity(v.getContext(), photoId);
        }
    }
}
