/*
 * Main settings screen: it mirrors two stored flags in checkboxes and links to the share, network,
 * find-friends and about screens. The gallery flag is saved on every toggle via onCheckedChanged.
 * The stories-privacy flag is applied only in onStop, by comparing the stored value with the
 * checkbox, so the server is told at most once per visit and only if the final state differs.
 * Logout calls GifstoryApplication.logout and then restarts the application.
 */
package by.obtevan.gifstory.ui.fragment.settings;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.StartActivity;
import by.obtevan.gifstory.ui.fragment.AboutFragment_;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * User settings
 */
@EFragment(R.layout.fragment_settings)
@OptionsMenu(R.menu.options)
public class SettingsFragment extends MessengerFragment implements CompoundButton.OnCheckedChangeListener {

    @ViewById(R.id.storiesAccessCheckBox)
    CheckBox storiesAccessCheckBox;

    @ViewById(R.id.saveStoriesCheckBox)
    CheckBox saveStoriesCheckBox;

    private Settings settings;

    @AfterViews
    void onInjected() {
        setUpActionBar(R.string.settings_title);
        settings = AppService.getSettings(this);
        storiesAccessCheckBox.setChecked(settings.areStoriesPrivate());
        // Both boxes share this listener, but onCheckedChanged acts only on saveStoriesCheckBox;
        // this box's changes are picked up in onStop.
        storiesAccessCheckBox.setOnCheckedChangeListener(this);

        saveStoriesCheckBox.setChecked(settings.isSaveInGallery());
        saveStoriesCheckBox.setOnCheckedChangeListener(this);
    }

    @Click(R.id.logoutButton)
    void onLogoutButtonClick() {
        GifstoryApplication.logout(getActivity());
        StartActivity.restartApplication(getActivity());
    }

    @Click(R.id.shareSettingsButton)
    void onShareSettingsButtonClick() {
        BaseActivity.start(this, ShareSettingsFragment_.class);
    }

    @Click(R.id.networkSettingsButton)
    void onNetworkSettingsButtonClick() {
        BaseActivity.start(this, NetworkSettingsFragment_.class);
    }

    @Click(R.id.findFragmentsButton)
    void onFindFriendsButtonClick() {
        BaseActivity.start(this, FindFriendsFragment_.class);
    }

    @OptionsItem(R.id.action_about)
    void onAboutMenuItemSelected() {
        BaseActivity.start(this, AboutFragment_.class);
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches by view id; any id other than saveStoriesCheckBox is ignored.
        switch (buttonView.getId()) {
            case R.id.saveStoriesCheckBox:
                settings.setSaveInGallery(isChecked);
                break;
        }
    }

    /**
     * Send new story privacy settings to server
     */
    @Override
    public void onStop() {
        super.onStop();
        // Example: stored private=false and the box ends checked, so newValue=true, true is saved
        // and setPhotosAccess(false, true) is sent; checking then unchecking before leaving leaves
        // both false and sends nothing.
        boolean oldValue = settings.areStoriesPrivate();
        boolean newValue = storiesAccessCheckBox.isChecked();
        if (oldValue != newValue) {
            // oldValue must be captured before this save, because afterwards the stored value
            // already equals newValue.
            settings.saveStoriesPrivate(newValue);
            getMessenger().setPhotosAccess(oldValue, newValue);
        }
    }
}
