/*
 * Tabbed home screen with one action bar tab per NavigationTab. Each tab's fragment lives in the
 * shared container under the tab's enum name and is attached or detached as tabs change. An
 * optional extra names the tab to select at start. Once views are ready, it checks Google Play
 * Services and registers a GCM token if the settings hold none. Static helpers start it with
 * clear-top, or build a one-shot pending intent for it.
 */
package by.obtevan.gifstory.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.ui.fragment.FeedFragment_;
import by.obtevan.gifstory.ui.fragment.NewsFragment_;
import by.obtevan.gifstory.ui.fragment.PhotosTopFragment_;
import by.obtevan.gifstory.ui.fragment.ProfileFragment_;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.support.IntentBuilder;
import by.obtevan.gifstory.ui.support.OnActivityRestartListener;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;

import java.util.Random;

@EActivity
public class MainActivity extends BaseActivity
        implements ActionBar.TabListener {
    private static final String LOG_TAG = MainActivity.class.getName();
    private static final String EXTRA_TAB_TO_SELECT = "tabToSelect";
    /**
     * Request code for the Play Services error dialog, so the dialog's result comes back to
     * onActivityResult with this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Holds a NavigationTab name; null means the first tab stays selected.
     */
    @Extra(EXTRA_TAB_TO_SELECT)
    String tabToSelect;

    public static void startClearTop(Context context) {
        IntentBuilder.startActivityClearTop(context, MainActivity_.class);
    }

    public static void startClearTopAndShowFeed(Fragment fragment) {
        startClearTop(fragment.getActivity(), NavigationTab.FEED);
    }

    /**
     * Sends the tab as its enum name, which setupUI reads back with valueOf.
     */
    private static void startClearTop(Context context, NavigationTab tabToSelect) {
        new IntentBuilder(context, MainActivity_.class)
                .arg(EXTRA_TAB_TO_SELECT, tabToSelect.name())
                .startClearTop();
    }

    public static PendingIntent newPendingStartIntent(Context context) {
        Intent intent = new IntentBuilder(context, MainActivity_.class)
                .arg(EXTRA_TAB_TO_SELECT, NavigationTab.NEWS)
                .newTask()
                .build();
        // FLAG_ONE_SHOT means this PendingIntent can be sent only once, so each notification gets
        // its own request code.
        return PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);
    }

    @AfterViews
    protected void onCreated() {
        setupUI();
        if (checkPlayServices()) {
            // A token is requested only when the settings have none stored.
            if (!AppService.getSettings(this).hasGcmToken(this)) {
                AppService.getMessenger(this).registerGcmToken();
            }

        } else {
            Log.i(LOG_TAG, "No valid Google Play Services APK found.");
            Dialogs.showErrorCrouton(this, R.string.error_no_play);
        }
    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows the resolution dialog but still
     * returns false this time; any other error is only logged.
     */
    private boolean checkPlayServices() {
        boolean ok;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            ok = false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(LOG_TAG, "Error using GCM: this device is not supported.");
            }
        } else {
            ok = true;
        }
        return ok;
    }

    private void setupUI() {
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tabs are added in enum order, so each tab's index equals its ordinal, and setupUI relies
        // on that.
        for (NavigationTab tab : NavigationTab.values()) {
            addTab(tab);
        }

        if (tabToSelect != null) {
            // valueOf throws IllegalArgumentException for a name that is not a NavigationTab.
            NavigationTab activeTab = NavigationTab.valueOf(tabToSelect);
            ActionBar.Tab activeActionBarTab = getSupportActionBar().getTabAt(activeTab.ordinal());
            // The first tab's fragment is still in a pending transaction; it runs first, so that
            // unselecting that tab finds the fragment to detach.
            getSupportFragmentManager().executePendingTransactions();
            // Selecting a different tab runs onTabUnselected for the first tab, then onTabSelected
            // for this one.
            getSupportActionBar().selectTab(activeActionBarTab);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Tab fragments are tagged with tab names, not CONTENT_FRAGMENT_TAG, so the lookup in
        // super.onRestart does not find them. This repeats the forwarding for the selected tab.
        ActionBar.Tab selectedTab = getSupportActionBar().getSelectedTab();
        NavigationTab tab = (NavigationTab) selectedTab.getTag();
        String tabTag = tab.name();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabTag);

        if (fragment instanceof OnActivityRestartListener) {
            OnActivityRestartListener listener = (OnActivityRestartListener) fragment;
            listener.onActivityRestart();
        }
    }

    /**
     * A tab's first selection creates its fragment and adds it under the tab's name; later
     * selections re-attach the existing one. The action bar supplies and commits the transaction,
     * so it is not committed here.
     */
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        NavigationTab navigationTab = (NavigationTab) tab.getTag();
        setUpActionBar(navigationTab);

        Fragment tabContentFragment = findFragmentByTag(navigationTab);
        if (tabContentFragment == null) {
            tabContentFragment = Fragment.instantiate(this, navigationTab.fragment.getName());
            fragmentTransaction.add(R.id.fragmentContainer, tabContentFragment, navigationTab.name());
        } else {
            fragmentTransaction.attach(tabContentFragment);
        }
    }

    private void setUpActionBar(NavigationTab tab) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(tab.titleId);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        NavigationTab navigationTab = (NavigationTab) tab.getTag();
        Fragment tabContentFragment = findFragmentByTag(navigationTab);
        // Detach keeps the fragment in the manager without its view, so the next selection can
        // attach it again.
        ft.detach(tabContentFragment);
    }

    private Fragment findFragmentByTag(NavigationTab tab) {
        return getSupportFragmentManager().findFragmentByTag(tab.name());
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    private void addTab(NavigationTab navigationTab) {
        ActionBar.Tab tab = getSupportActionBar().newTab()
                .setTag(navigationTab)
                .setIcon(navigationTab.iconId)
                .setTabListener(this);

        // On recreation, every restored tab fragment comes back attached and would stack in the
        // container. Detaching them first leaves only the selected tab to be attached by
        // onTabSelected.
        detachIfAlreadyAttached(navigationTab);

        getSupportActionBar().addTab(tab);
    }

    private void detachIfAlreadyAttached(NavigationTab navigationTab) {
        Fragment fragment = findFragmentByTag(navigationTab);

        boolean isFragmentAlreadyCreated = fragment != null;
        boolean isAlreadyDetached = isFragmentAlreadyCreated && fragment.isDetached();
        // A fragment that does not exist yet, or is already detached, is left alone.
        if (isFragmentAlreadyCreated && !isAlreadyDetached) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.detach(fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The declaration order sets the tabs' order and index. Each tab has a fragment class, a title
     * shown in the action bar and a tab icon.
     */
    protected enum NavigationTab {
        FEED(FeedFragment_.class, R.string.feed_title, R.drawable.ic_tab_feed),
        TOP(PhotosTopFragment_.class, R.string.photo_top_title, R.drawable.ic_tab_top),
        NEWS(NewsFragment_.class, R.string.news_title, R.drawable.ic_tab_news),
        PROFILE(ProfileFragment_.class, R.string.profile_title, R.drawable.ic_tab_profile);

        Class<? extends Fragment> fragment;
        int titleId;
        int iconId;

        private NavigationTab(Class<? extends Fragment> fragment, int titleId, int iconId) {
            this.fragment = fragment;
            this.titleId = titleId;
            this.iconId = iconId;
        }
    }

}
