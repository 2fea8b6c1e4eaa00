/*
 * Offers a single button that unlinks one social network, named by the SocialNetwork passed in the
 * arguments. createArguments stores the enum by its constant name, and onInjected restores it with
 * valueOf, then titles the action bar and the button with the network's display name. The click
 * removes the stored data for Twitter, Tumblr or Facebook and closes the hosting activity. For
 * Facebook it also closes the SDK session and, if the logged-in user has a Facebook account, asks
 * the server through the messenger to unlink it.
 */
package by.obtevan.gifstory.ui.fragment.settings;

import android.os.Bundle;
import android.widget.Button;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.social.SocialNetwork;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;

import com.danikula.android.garden.utils.Bundles;
import com.facebook.Session;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * Unlink social options
 */
@EFragment(R.layout.fragment_unlink_social_network)
public class UnlinkSocialNetworkFragment extends MessengerFragment {

    private static final String ARG_NETWORK = "socialNetwork";

    private SocialNetwork socialNetwork;

    private Settings settings;

    @ViewById(R.id.unlinkButton)
    Button unlinkButton;

    public static Bundle createArguments(SocialNetwork socialNetwork) {
        // Stored as the enum constant name so that onInjected can map it back with valueOf; the
        // name and the enum must match exactly.
        return Bundles.newStringValueBundle(ARG_NETWORK, socialNetwork.name());
    }

    @AfterViews
    void onInjected() {
        String networkName = Bundles.getRequiredStringValue(getArguments(), ARG_NETWORK);
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        this.socialNetwork = SocialNetwork.valueOf(networkName);
        String actionBarTitle = getString(R.string.unlink_options, socialNetwork.getName());
        setUpActionBar(actionBarTitle);
        unlinkButton.setText(getString(R.string.unlink_account, socialNetwork.getName()));
        settings = AppService.getSettings(this);

    }

    @Click(R.id.unlinkButton)
    void onUnlinkButtonClick() {
        switch (socialNetwork) {
            case TWITTER:
                settings.removeTwitterInfo();
                break;
            case FACEBOOK:
                unlinkFacebook();
                break;
            case TUMBLR:
                settings.removeTumblrInfo();
                break;
            default:
                // Any SocialNetwork constant without a case above throws here instead of
                // finishing.
                throw new IllegalArgumentException("Undefined network " + socialNetwork);
        }
        getActivity().finish();
    }

    private void unlinkFacebook() {
        settings.removeFacebookInfo();
        // Falls back to a new Session for this activity when none is active, so the Facebook token
        // information is cleared even when no session was opened in this run.
        Session session = Session.getActiveSession() == null ? new Session(getActivity()) : Session.getActiveSession();
        session.closeAndClearTokenInformation();
        // The server unlink is sent only when the logged-in user's account has Facebook; otherwise
        // only local data and the SDK token are cleared.
        boolean hasFacebookAccount = AppService.getSession(this).getLoggedInUser().isHasFacebookAccount();
        if (hasFacebookAccount) {
            getMessenger().unlinkFacebook();
        }
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }
}
