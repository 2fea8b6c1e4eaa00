/*
 * Shows one checkbox per sharing network (Facebook, Twitter, Tumblr, Google+) reflecting whether
 * the user is signed in there, and starts that network's sign-in screen when the user checks an
 * unchecked box. Helpers and settings are created after view injection, and every onStart rebuilds
 * all four boxes, so returning from a sign-in screen shows the new state. A signed-in box is
 * checked, disabled and labelled with the network name in bold plus the account nickname; a
 * signed-out box shows only the bold name. Google+ sign-in callbacks from PlusClientFragment
 * refresh just the Google box.
 */
package by.obtevan.gifstory.ui.fragment.settings;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.social.FacebookHelper;
import by.obtevan.gifstory.social.TumblrHelper;
import by.obtevan.gifstory.social.TwitterHelper;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.OAuthActivity;
import by.obtevan.gifstory.ui.fragment.CameraFragment;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;
import by.obtevan.gifstory.ui.fragment.account.GooglePlusAuthFragment_;
import by.obtevan.gifstory.ui.fragment.account.LinkFacebookFragment_;
import by.obtevan.gifstory.ui.fragment.account.PlusClientFragment;
import by.obtevan.gifstory.ui.fragment.account.TumblrOAuthFragment_;
import by.obtevan.gifstory.ui.fragment.account.TwitterOAuthFragment_;
import by.obtevan.gifstory.utils.GifstoryUtils;
import by.obtevan.gifstory.utils.Spanneds;

import com.google.android.gms.plus.PlusClient;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * Social networks sharing settings
 */
@EFragment(R.layout.fragment_share_settings)
@OptionsMenu(R.menu.share_settings)
public class ShareSettingsFragment extends MessengerFragment implements CompoundButton.OnCheckedChangeListener,
        PlusClientFragment.OnSignInListener {

    @ViewById(R.id.facebookCheckBox)
    CheckBox facebookCheckBox;

    @ViewById(R.id.twitterCheckBox)
    CheckBox twitterCheckBox;

    @ViewById(R.id.tumblrCheckBox)
    CheckBox tumblrCheckBox;

    @ViewById(R.id.googleCheckBox)
    CheckBox googleCheckBox;

    private TwitterHelper twitterHelper;

    private TumblrHelper tumblrHelper;

    private FacebookHelper facebookHelper;

    /**
     * Looked up from the host activity with this fragment's tag; it supplies both the Google
     * sign-in state and the account name.
     */
    private PlusClientFragment plusClientFragment;

    private Settings settings;

    @AfterViews
    void onInjected() {
        setUpActionBar(R.string.share_settings_title);
        twitterHelper = new TwitterHelper(getActivity());
        tumblrHelper = new TumblrHelper(getActivity());
        facebookHelper = new FacebookHelper(getActivity());
        settings = AppService.getSettings(this);
        // Injection runs when the view is created, before onStart, which dereferences these
        // helpers and settings.
        plusClientFragment = PlusClientFragment.getPlusClientFragment(getActivity(), getTag());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start rather than once, so a sign-in completed in another screen is shown
        // on return.
        setupFacebookCheckBox();
        setupTwitterCheckBox();
        setupTumblrCheckBox();
        setupGoogleCheckBox();
    }

    @OptionsItem(R.id.action_camera)
    void onCameraMenuItemSelected() {
        CameraFragment.startInActivity(getActivity());
    }

    private void setupFacebookCheckBox() {
        boolean isSignedInFacebook = facebookHelper.isSignedIn();
        // This listener is handed to the helper, since onCheckedChanged opens a sign-in screen for
        // any box that becomes checked.
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(facebookCheckBox, isSignedInFacebook, this);

        CharSequence facebookField;
        String facebook = getString(R.string.social_facebook);
        if (isSignedInFacebook) {
            // When signed in, the label is the bold network name followed by the nickname stored
            // in settings.
            facebookField = Spanneds.makeBoldWithNormalSpanned(getActivity(), facebook, settings.getFacebookNickname());
            facebookCheckBox.setText(facebookField);
            // Disabled once signed in, so the user cannot uncheck this box.
            facebookCheckBox.setEnabled(false);
        } else {
            facebookField = Spanneds.makeBoldSpanned(facebook);
            facebookCheckBox.setText(facebookField);
        }
    }

    private void setupTwitterCheckBox() {
        boolean isSignedInTwitter = twitterHelper.isAuthenticated();
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(twitterCheckBox, isSignedInTwitter, this);

        CharSequence twitterField;
        String twitter = getString(R.string.social_twitter);
        if (isSignedInTwitter) {
            twitterField = Spanneds.makeBoldWithNormalSpanned(getActivity(), twitter, settings.getTwitterNickname());
            twitterCheckBox.setText(twitterField);
            twitterCheckBox.setEnabled(false);
        } else {
            twitterField = Spanneds.makeBoldSpanned(twitter);
            twitterCheckBox.setText(twitterField);
        }
    }

    private void setupTumblrCheckBox() {
        boolean isSignedInTumblr = tumblrHelper.isAuthenticated();
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(tumblrCheckBox, isSignedInTumblr, this);

        CharSequence tumblrField;
        String tumblr = getString(R.string.social_tumblr);
        if (isSignedInTumblr) {
            tumblrField = Spanneds.makeBoldWithNormalSpanned(getActivity(), tumblr, settings.getTumblrNickname());
            tumblrCheckBox.setText(tumblrField);
            tumblrCheckBox.setEnabled(false);
        } else {
            tumblrField = Spanneds.makeBoldSpanned(tumblr);
            tumblrCheckBox.setText(tumblrField);
        }
    }

    private void setupGoogleCheckBox() {
        // Unlike the other three networks, both the Google state and the shown account name come
        // from the PlusClient rather than from settings.
        boolean isSignedInGoogle = plusClientFragment.isAuthenticated();
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(googleCheckBox, isSignedInGoogle, this);

        CharSequence googleField;
        String google = getString(R.string.social_google);
        if (isSignedInGoogle) {
            String account = plusClientFragment.getClient().getAccountName();
            googleField = Spanneds.makeBoldWithNormalSpanned(getActivity(), google, account);
            googleCheckBox.setText(googleField);
            googleCheckBox.setEnabled(false);
        } else {
            googleField = Spanneds.makeBoldSpanned(google);
            googleCheckBox.setText(googleField);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Buttons are matched by reference to the injected views; any other button throws
        // IllegalStateException with its id in hex.
        if (buttonView == twitterCheckBox) {
            onTwitterCheckBoxCheckedChanged(isChecked);
        } else if (buttonView == facebookCheckBox) {
            onFacebookCheckBoxCheckedChanged(isChecked);
        } else if (buttonView == tumblrCheckBox) {
            onTumblrCheckBoxCheckedChanged(isChecked);
        } else if (buttonView == googleCheckBox) {
            onGoogleCheckBoxCheckedChanged(isChecked);
        } else {
            throw new IllegalStateException("Undefined checkbox with id 0x" + Integer.toHexString(buttonView.getId()));
        }
    }

    private void onFacebookCheckBoxCheckedChanged(boolean isChecked) {
        // Unchecking is ignored; because signed-in boxes are disabled, a change here normally
        // comes from checking a signed-out box.
        if (isChecked) {
            BaseActivity.start(this, LinkFacebookFragment_.class);
        }
    }

    private void onTwitterCheckBoxCheckedChanged(boolean isChecked) {
        if (isChecked) {
            // Twitter and Tumblr authenticate through OAuthActivity, while Facebook and Google
            // open their own fragments through BaseActivity.start.
            OAuthActivity.startAuthentication(getActivity(), TwitterOAuthFragment_.class);
        }
    }

    private void onTumblrCheckBoxCheckedChanged(boolean isChecked) {
        if (isChecked) {
            OAuthActivity.startAuthentication(getActivity(), TumblrOAuthFragment_.class);
        }
    }

    private void onGoogleCheckBoxCheckedChanged(boolean isChecked) {
        if (isChecked) {
            BaseActivity.start(this, GooglePlusAuthFragment_.class);
        }
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

    @Override
    public void onSignedIn(PlusClient plusClient) {
        // Both sign-in outcomes redraw only the Google box, since the other networks' state does
        // not come from the PlusClient.
        setupGoogleCheckBox();
    }

    @Override
    public void onSignInFailed() {
        setupGoogleCheckBox();
    }
}
