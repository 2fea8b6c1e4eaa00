/*
 * Opens a user's profile screen when any of the given views is tapped. One listener instance
 * holding the user id is shared by all the views.
 */
package by.obtevan.gifstory.ui.support;

import android.view.View;

import by.obtevan.gifstory.ui.ProfileActivity;

public class OnAvatarClickListener implements View.OnClickListener {

    private long userId;

    public OnAvatarClickListener(long userId) {
        this.userId = userId;
    }

    /**
     * Every view gets the same listener, so they all open the same user's profile.
     */
    public static void install(long userId, View ... views) {
        install(new OnAvatarClickListener(userId), views);
    }

    private static void install(View.OnClickListener onClickListener, View[] views) {
        for (View view : views) {
            view.setOnClickListener(onClickListener);
        }
    }

    @Override
    public void onClick(View v) {
        ProfileActivity.start(v.getContext(), userId);
    }
}
