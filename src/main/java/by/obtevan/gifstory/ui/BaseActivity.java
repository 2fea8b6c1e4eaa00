/*
 * Hosts one content fragment, named by class in the launch intent, inside a container layout, and
 * optionally adds pull-to-refresh depending on the activity's manifest meta-data. On first
 * creation it instantiates that fragment and adds it under a fixed tag. The restart, back-press
 * and activity-result callbacks look the fragment up by that tag and forward to it when it
 * implements the matching listener interface. While started, the activity is registered on the
 * default EventBus for sticky share, crouton and analytics events, and it acts on each event only
 * if it is the one that removes it. Pause and resume keep the shared Session's restore counter up
 * to date, and that counter decides when a welcome-guest screen is shown.
 */
package by.obtevan.gifstory.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.event.AnalyticsEvent;
import by.obtevan.gifstory.event.CroutonEvent;
import by.obtevan.gifstory.event.ShareGooglePlusEvent;
import by.obtevan.gifstory.social.SocialUtils;
import by.obtevan.gifstory.ui.fragment.account.WelcomeGuestFragment;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.support.Font;
import by.obtevan.gifstory.ui.support.IntentBuilder;
import by.obtevan.gifstory.ui.support.OnActivityRestartListener;
import by.obtevan.gifstory.ui.support.OnActivityResultListener;
import by.obtevan.gifstory.ui.support.OnBackPressedListener;
import by.obtevan.gifstory.ui.support.Refresher;
import by.obtevan.gifstory.utils.GifstoryUtils;
import by.obtevan.gifstory.utils.Time;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.danikula.android.garden.utils.Version;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class BaseActivity extends SherlockFragmentActivity implements Refresher {
    private static final String CONTENT_FRAGMENT_TAG = "ContentFragment";
    /**
     * A resume that comes two seconds or less after the last pause is not counted as a restore.
     */
    private static final long RESTORE_APP_TIMEOUT_MS = Time.SECOND.millis(2);

    /**
     * Public intent extra keys, written by the static start methods and read back in onCreate.
     */
    public static final String CONTENT_FRAGMENT = "ExtraContentFragmentClass";
    public static final String FRAGMENT_ARGUMENTS = "ExtraFragmentArguments";

    private Session session;
    private PullToRefreshAttacher pullToRefreshAttacher;

    /**
     * The overloads without fragmentArguments pass null for it, and all of them end in the
     * four-argument start with BaseActivity as the target.
     */
    public static void start(Context context, Class<? extends Fragment> fragmentClass, Bundle fragmentArguments) {
        start(context, BaseActivity.class, fragmentClass, fragmentArguments);
    }

    public static void start(Context context, Class<? extends Fragment> fragmentClass) {
        start(context, fragmentClass, null);
    }

    public static void start(Fragment fragment, Class<? extends Fragment> fragmentClass, Bundle fragmentArguments) {
        start(fragment.getActivity(), fragmentClass, fragmentArguments);
    }

    public static void start(Fragment fragment, Class<? extends Fragment> fragmentClass) {
        start(fragment, fragmentClass, null);
    }

    /**
     * Protected so that subclasses can name their own activity class. The fragment is stored by
     * class name, which onCreate hands to Fragment.instantiate.
     */
    protected static void start(Context context, Class<? extends FragmentActivity> activityClass, Class<? extends Fragment> fragmentClass, Bundle fragmentArguments) {
        new IntentBuilder(context, activityClass)
                .arg(CONTENT_FRAGMENT, fragmentClass.getName())
                .arg(FRAGMENT_ARGUMENTS, fragmentArguments)
                .start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any layout is inflated.
        applyCustomFontForPreICS();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);
        // Called after setContentView, so the attacher is created once the container layout is in
        // place.
        setUpPullToRefresh();

        // Must be set here, because onPause and onResume use session without a null check.
        session = AppService.getSession(this);

        Bundle extras = getIntent().getExtras();
        // If there are no extras or no fragment key, nothing is added here, and a subclass such as
        // ProfileActivity supplies the content itself.
        if (extras != null && extras.containsKey(CONTENT_FRAGMENT)) {
            final String fragmentClassName = extras.getString(CONTENT_FRAGMENT);
            final Bundle arguments = extras.getBundle(FRAGMENT_ARGUMENTS);
            // savedInstanceState is passed through so that a recreated activity keeps the fragment
            // the manager restored instead of adding a second one.
            setFragmentAsContent(savedInstanceState, fragmentClassName, arguments);
        }
    }

    private void setUpPullToRefresh() {
        if (isPullToRefreshNeeded()) {
            Options options = new Options();
            // The refresh header shrinks one second after refreshing starts.
            options.refreshMinimizeDelay = Time.SECOND.millisAsInt(1);

            this.pullToRefreshAttacher = PullToRefreshAttacher.get(this, options);
            // The cast relies on the attacher's header transformer being a
            // DefaultHeaderTransformer.
            DefaultHeaderTransformer headerTransformer = (DefaultHeaderTransformer) pullToRefreshAttacher.getHeaderTransformer();
            headerTransformer.setProgressBarColorEnabled(true);
            headerTransformer.setProgressBarColor(getResources().getColor(R.color.progress_dark));
            headerTransformer.setRefreshingText(getString(R.string.loading));
        }
    }

    // Pull-to-refresh stays enabled unless the activity's meta-data turns it off.
    private boolean isPullToRefreshNeeded() {
        try {
            // Uses GET_META_DATA so that info.metaData is filled from this component's manifest
            // entry.
            ComponentName componentName = new ComponentName(this, GifstoryUtils.getClazz(this));
            ActivityInfo info = getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String metaPullToRefresh = getString(R.string.meta_show_pull_to_refresh);
            // Example: with no meta-data, or no such key, the result is true; with the key set to
            // false, the result is false.
            return metaData == null || !metaData.containsKey(metaPullToRefresh) || metaData.getBoolean(metaPullToRefresh);

        } catch (PackageManager.NameNotFoundException e) {
            // A component missing from the manifest becomes an unchecked exception, so onCreate
            // fails.
            throw new RuntimeException("Error retrieving metadata for activity " + GifstoryUtils.getClazz(this).getName());
        }
    }

    protected void setFragmentAsContent(Bundle savedInstanceState, Class<? extends Fragment> fragmentClass) {
        setFragmentAsContent(savedInstanceState, fragmentClass.getName());
    }

    protected void setFragmentAsContent(Bundle savedInstanceState, String fragmentClassName, Bundle arguments) {
        // Only on first creation, because on recreation the fragment manager restores the tagged
        // fragment by itself.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, fragmentClassName);
            fragment.setArguments(arguments);
            setContent(fragment);
        }
    }

    /**
     * Adds rather than replaces, so call it once per activity instance. The commit is
     * asynchronous, so getContentFragment can return null until the transaction has run.
     */
    protected void setContent(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragmentContainer, fragment, CONTENT_FRAGMENT_TAG);
        transaction.commit();
    }

    protected void setFragmentAsContent(Bundle savedInstanceState, String fragmentClassName) {
        setFragmentAsContent(savedInstanceState, fragmentClassName, null);
    }

    /**
     * Returns null when no content fragment was added, or when the add has not executed yet.
     */
    protected Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the pause, whose time onResume compares against RESTORE_APP_TIMEOUT_MS.
        session.onCurrentActivityPaused();
        // Saved at each pause too: a process killed in the background never runs onTerminate.
        AppService.getSettings(this).saveRestoresCount(session.getRestoresCount());
    }

    @Override
    protected void onResume() {
        super.onResume();

        long lastPausedActivityTime = session.getLastPausedActivityTime();
        long now = System.currentTimeMillis();
        // Example: paused at t and resumed at t plus 1500 ms, the count stays the same; resumed at
        // t plus 5000 ms, it goes up by one.
        if (now - lastPausedActivityTime > RESTORE_APP_TIMEOUT_MS) {
            session.incrementRestoresCount();
        }

        // This check runs after the timeout increment. The second increment after scheduling the
        // screen changes the count that later checks see.
        if (session.isNeededToShowWelcomeGuestScreen()) {
            showWelcomeGuestScreenDelayed();
            session.incrementRestoresCount();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.startSession(this);
        // registerSticky also delivers the latest sticky events of these three types that were
        // posted while the activity was stopped. It is paired with unregister in onStop, so events
        // arrive only between onStart and onStop.
        EventBus.getDefault().registerSticky(this, ShareGooglePlusEvent.class, CroutonEvent.class, AnalyticsEvent.class);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Analytics.endSession(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Uses the same tag lookup as getContentFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
        if (fragment instanceof OnActivityRestartListener) {
            OnActivityRestartListener listener = (OnActivityRestartListener) fragment;
            listener.onActivityRestart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops croutons still queued for this activity once it is destroyed.
        Crouton.clearCroutonsForActivity(this);
    }

    private void showWelcomeGuestScreenDelayed() {
        // Saves the count right away, as onPause does, before the delayed launch.
        AppService.getSettings(this).saveRestoresCount(session.getRestoresCount());

        final Handler handler = new Handler();
        // The welcome screen starts 500 ms later on the main thread. Nothing cancels this if the
        // activity pauses in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WelcomeGuestFragment.startInActivity(BaseActivity.this);
            }
        }, 500);
    }

    @Override
    public void onBackPressed() {
        // The content fragment gets the back press first; the default back action runs only if the
        // fragment returns false.
        boolean isBackPressingProcessed = isBackPressingProcessed();
        if (!isBackPressingProcessed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
        // OnActivityResultListener only marks the fragment; the result is handed to its
        // Fragment.onActivityResult.
        if (fragment instanceof OnActivityResultListener) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void applyCustomFontForPreICS() {
        // The custom font is installed only on versions below Ice Cream Sandwich.
        if (!Version.hasICS()) {
            new Font(
                    getString(R.string.font_regular),
                    getString(R.string.font_bold),
                    getString(R.string.font_italic),
                    getString(R.string.font_bold_italic)
            ).install(this);
        }
    }

    /**
     * Returns false when there is no content fragment or when it does not implement
     * OnBackPressedListener.
     */
    private boolean isBackPressingProcessed() {
        boolean isBackPressingProcessed = false;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
        if (fragment instanceof OnBackPressedListener) {
            OnBackPressedListener listener = (OnBackPressedListener) fragment;
            isBackPressingProcessed = listener.onBackPressed();
        }
        return isBackPressingProcessed;
    }

    /**
     * Delivered by EventBus on the main thread. removeStickyEvent returns true only while this
     * event is still the stored sticky event, so if several registered activities receive it, only
     * the first to remove it shares.
     */
    private void onEventMainThread(ShareGooglePlusEvent event) {
        boolean isRemoved = EventBus.getDefault().removeStickyEvent(event);
        if (isRemoved) {
            SocialUtils.shareToGooglePlus(this, event.comment, event.url);
        }
    }

    /**
     * Handled once, like the share event; the isError flag picks the error style.
     */
    private void onEventMainThread(CroutonEvent event) {
        boolean isRemoved = EventBus.getDefault().removeStickyEvent(event);
        if (isRemoved) {
            if (event.isError) {
                Dialogs.showErrorCrouton(this, event.text);
            } else {
                Dialogs.showCrouton(this, event.text);
            }
        }
    }

    /**
     * Logged once per event, even if several activities receive it.
     */
    private void onEventMainThread(AnalyticsEvent event) {
        boolean isRemoved = EventBus.getDefault().removeStickyEvent(event);
        if (isRemoved) {
            Analytics.logEvent(event);
        }
    }

    @Override
    public void setRefreshing(final boolean isRefreshing) {
        // A null attacher means meta-data turned pull-to-refresh off, and then this call does
        // nothing. When the state already matches the request, nothing is posted either.
        boolean isPullToRefreshEnabled = pullToRefreshAttacher != null;
        if (isPullToRefreshEnabled && pullToRefreshAttacher.isRefreshing() != isRefreshing) {
            // Posted with runOnUiThread, so callers may be on a background thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    pullToRefreshAttacher.setRefreshing(isRefreshing);
                }
            });
        }
    }

    /**
     * Needs pull-to-refresh to be enabled, because pullToRefreshAttacher is null otherwise.
     */
    public void addRefreshableView(View view, OnRefreshListener refreshListener) {
        pullToRefreshAttacher.addRefreshableView(view, refreshListener);
    }

    public void addRefreshableView(PullToRefreshLayout pullToRefreshLayout, OnRefreshListener refreshListener) {
        // Passes the attacher as is, which is null when pull-to-refresh is off.
        pullToRefreshLayout.setPullToRefreshAttacher(pullToRefreshAttacher, refreshListener);
    }
}
