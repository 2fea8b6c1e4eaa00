/*
 * Shows a user profile identified by a URI that UriUtils builds from a numeric id or a nickname.
 * The launchers send an implicit ACTION_VIEW intent with that URI. On first creation, onCreate
 * reads the URI's last path segment and adds a ProfileFragment through setContent. The launch
 * intent carries no fragment extra, so BaseActivity's onCreate adds nothing itself.
 */
package by.obtevan.gifstory.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import by.obtevan.gifstory.ui.fragment.ProfileFragment;
import by.obtevan.gifstory.utils.UriUtils;

import com.google.common.base.Preconditions;

public class ProfileActivity extends BaseActivity {

    public static void start(Fragment fragment, long userId) {
        start(fragment.getActivity(), userId);
    }

    public static void start(Context context, long userId) {
        Uri uri = UriUtils.makeUserUri(userId);
        startWithUri(context, uri);
    }

    public static void start(Context context, String nickname) {
        Uri uri = UriUtils.makeUserUri(nickname);
        startWithUri(context, uri);
    }

    private static void startWithUri(Context context, Uri uri) {
        // Implicit intent: whichever activity's intent filter matches the URI handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the restored fragment is kept, and the URI is not read again.
        if (savedInstanceState == null) {
            Uri uri = getIntent().getData();
            // Without data, checkNotNull throws NullPointerException with this message.
            Preconditions.checkNotNull(uri, "Uri must contain id or nickname of user!");

            Fragment profileFragment = newProfileFragment(uri);
            setContent(profileFragment);
        }
    }

    private Fragment newProfileFragment(Uri uri) {
        Fragment fragment;

        // The nickname form is tested before the id form.
        if (UriUtils.isUriWithNickname(uri)) {
            String nickname = uri.getLastPathSegment();
            fragment = ProfileFragment.newInstance(nickname);
        } else if (UriUtils.isUriWithUserId(uri)) {
            String idAsString = uri.getLastPathSegment();
            // parseLong throws NumberFormatException if the segment is not a number.
            long userId = Long.parseLong(idAsString);
            fragment = ProfileFragment.newInstance(userId);
        } else {
            // A URI that matches neither form is rejected.
            throw new IllegalArgumentException("Incorrect uri: " + uri);
        }

        return fragment;
    }

}
