/*
 * Launch helpers that host a fragment in BaseFullScreenActivity rather than BaseActivity. The
 * class adds no behaviour, so it differs only by the activity class named in the launch intent and
 * its manifest entry.
 */
package by.obtevan.gifstory.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFullScreenActivity extends BaseActivity {
    public static void startFullScreen(Fragment fragment, Class<? extends Fragment> fragmentClass) {
        startFullScreen(fragment.getActivity(), fragmentClass);
    }

    /**
     * Passes null fragment arguments; the next overload passes the caller's bundle.
     */
    public static void startFullScreen(Context context, Class<? extends Fragment> fragmentClass) {
        start(context, BaseFullScreenActivity.class, fragmentClass, null);
    }

    public static void startFullScreen(Context context, Class<? extends Fragment> fragmentClass, Bundle arguments) {
        start(context, BaseFullScreenActivity.class, fragmentClass, arguments);
    }
}
