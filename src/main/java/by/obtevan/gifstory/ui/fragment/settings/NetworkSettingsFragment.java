/*
 * Lets the user pick a network mode with radio buttons. OPTIONS maps each Settings.NetworkMode to
 * a radio button id: onInjected checks the button for the stored mode, and onCheckedChanged maps
 * the chosen id back to a mode and saves it at once. When the fragment is destroyed, the mode then
 * stored is reported to analytics a single time, so switching several times records only the final
 * choice.
 */
package by.obtevan.gifstory.ui.fragment.settings;

import android.widget.RadioGroup;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.HashMap;
import java.util.Map;

/**
 * Network settings view
 */
@EFragment(R.layout.fragment_network_settings)
public class NetworkSettingsFragment extends MessengerFragment implements RadioGroup.OnCheckedChangeListener {

    @ViewById(R.id.optionsRadioGroup)
    RadioGroup optionsRadioGroup;

    private Settings settings;

    /**
     * Both directions of lookup rely on this one table: onInjected looks up by mode, and
     * onCheckedChanged searches by id.
     */
    private static final Map<Settings.NetworkMode, Integer> OPTIONS = new HashMap<Settings.NetworkMode, Integer>() {{
        put(Settings.NetworkMode.AUTO, R.id.autoRadioButton);
        put(Settings.NetworkMode.ALWAYS_LOAD, R.id.loadAllRadioButton);
        put(Settings.NetworkMode.MANUAL, R.id.manualRadioButton);
    }};

    @AfterViews
    void onInjected() {
        setUpActionBar(R.string.network_settings_title);

        settings = AppService.getSettings(this);
        Settings.NetworkMode networkMode = settings.getNetworkMode();
        int checkedOption = OPTIONS.get(networkMode);
        optionsRadioGroup.check(checkedOption);
        // The listener is attached after check(), so selecting the stored mode on start does not
        // save it again.
        optionsRadioGroup.setOnCheckedChangeListener(this);
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Linear scan over the three entries; an id found in none of them falls through to the
        // exception.
        for (Map.Entry<Settings.NetworkMode, Integer> option : OPTIONS.entrySet()) {
            if (checkedId == option.getValue()) {
                settings.saveNetworkMode(option.getKey());
                return;
            }
        }
        throw new IllegalStateException(String.format("There is no NetworkMode for RadioButton[id=0x%s]",
                Integer.toHexString(checkedId)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reads the setting back rather than the radio group, so the tracked value is whatever was
        // saved last; settings is assigned in onInjected, so this relies on the views having been
        // injected before destroy.
        trackNetworkMode();
    }

    private void trackNetworkMode() {
        Settings.NetworkMode actualNetworkMode = settings.getNetworkMode();
        switch (actualNetworkMode) {
            case AUTO:
                Analytics.trackNetworkSettingsAuto();
                break;
            case ALWAYS_LOAD:
                Analytics.trackNetworkSettingsAlways();
                break;
            case MANUAL:
                Analytics.trackNetworkSettingsManual();
                break;
            default:
                // Reached only for a NetworkMode constant that has no tracking case above.
                throw new IllegalArgumentException("Undefined mode " + actualNetworkMode);
        }
    }
}
