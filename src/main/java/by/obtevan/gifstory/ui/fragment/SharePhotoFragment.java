/*
 * Screen for either uploading a newly made Gif or sharing an existing Photo's URL to chosen social
 * networks. The mode is decided by which fragment argument is non-null. startForUploading and
 * startForSharing put the argument in a Bundle and open SharePhotoFragment_ through
 * BaseActivity.start. onInjected checks the mode, creates the network helpers and starts the
 * preview. onStart unchecks any network whose account is no longer signed in, and checking a
 * signed-out network opens its sign-in screen. The upload menu item collects the caption and the
 * checked networks and passes them to the messenger.
 */
package by.obtevan.gifstory.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.gif.Downloader;
import by.obtevan.gifstory.gif.Gif;
import by.obtevan.gifstory.gif.Uploading;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.social.FacebookHelper;
import by.obtevan.gifstory.social.SocialNetwork;
import by.obtevan.gifstory.social.TumblrHelper;
import by.obtevan.gifstory.social.TwitterHelper;
import by.obtevan.gifstory.transport.request.photo.DownloadGifRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.MainActivity;
import by.obtevan.gifstory.ui.OAuthActivity;
import by.obtevan.gifstory.ui.fragment.account.GooglePlusAuthFragment_;
import by.obtevan.gifstory.ui.fragment.account.LinkFacebookFragment_;
import by.obtevan.gifstory.ui.fragment.account.PlusClientFragment;
import by.obtevan.gifstory.ui.fragment.account.TumblrOAuthFragment_;
import by.obtevan.gifstory.ui.fragment.account.TwitterOAuthFragment;
import by.obtevan.gifstory.ui.fragment.account.WelcomeGuestFragment;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.view.gif.MovieView;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.utils.UiUtils;
import com.google.android.gms.plus.PlusClient;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.List;

@EFragment(R.layout.fragment_upload_photo)
@OptionsMenu(R.menu.upload)
public class SharePhotoFragment extends MessengerFragment implements CompoundButton.OnCheckedChangeListener, PlusClientFragment.OnSignInListener
{

    private static final String ARGUMENT_GIF = "framesDirectory";
    private static final String ARGUMENT_PHOTO = "photo";
    /**
     * Request code for the welcome screen. onActivityResult matches it to open the feed
     * afterwards.
     */
    private static final int WELCOME_SCREEN_REQUEST_ID = 551;

    @ViewById(R.id.storyImageView)
    MovieView movieView;

    @ViewById(R.id.twitterCheckBox)
    CheckBox twitterCheckBox;

    @ViewById(R.id.tumblrCheckBox)
    CheckBox tumblrCheckBox;

    @ViewById(R.id.facebookCheckBox)
    CheckBox facebookCheckBox;

    @ViewById(R.id.googleCheckBox)
    CheckBox googleCheckBox;

    @ViewById(R.id.emailCheckBox)
    CheckBox emailCheckBox;

    @ViewById(R.id.captionEditText)
    EditText captionEditText;

    /**
     * Exactly one of gif and photo is expected to be set. Where both are checked, gif is tested
     * first, so a fragment given both acts in upload mode.
     */
    @FragmentArg(ARGUMENT_GIF)
    Gif gif;

    @FragmentArg(ARGUMENT_PHOTO)
    Photo photo;

    /**
     * These helpers are assigned in onInjected. Lifecycle methods that use them, such as onStart
     * and onCheckedChanged, depend on onInjected having run first.
     */
    private Downloader downloader;
    private Settings settings;
    private TwitterHelper twitterHelper;
    private TumblrHelper tumblrHelper;
    private FacebookHelper facebookHelper;
    private PlusClientFragment plusClientFragment;

    /**
     * Opens the screen in upload mode with fragment as the caller. startForSharing does the same
     * from a Context for share mode.
     */
    public static void startForUploading(Fragment fragment, Gif gif)
    {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_GIF, gif);
        BaseActivity.start(fragment, SharePhotoFragment_.class, args);
    }

    public static void startForSharing(Context context, Photo photo)
    {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_PHOTO, photo);
        BaseActivity.start(context, SharePhotoFragment_.class, args);
    }

    @AfterViews
    void onInjected()
    {
        // Fails fast with IllegalStateException when the fragment was opened without either
        // argument, before any helper is created.
        Preconditions.checkState(
            isStartedForSharingUrl() || isStartedForUploadingGif(),
            "Use method startForSharing() or startForUploading() for starting activity with this fragment!"
        );

        downloader = AppService.getDownloader(this);
        settings = AppService.getSettings(this);
        twitterHelper = new TwitterHelper(getActivity());
        tumblrHelper = new TumblrHelper(getActivity());
        facebookHelper = new FacebookHelper(getActivity());
        plusClientFragment = PlusClientFragment.getPlusClientFragment(getActivity(), getTag());

        setupUi();
    }

    private void setupUi()
    {
        setUpActionBar(R.string.uploading_title);

        // Tapping the preview pauses the animation.
        movieView.setPauseMode(MovieView.PauseMode.TAP);
        MovieView.Controller controller = movieView.getController();

        emailCheckBox.setOnCheckedChangeListener(this);

        if (isStartedForUploadingGif())
        {
            controller.animateGif(gif, false);
        }
        else if (isStartedForSharingUrl())
        {
            // In share mode only a preview is prepared from the photo URL. The full animation
            // starts in onRequestSuccess once the frames have been downloaded.
            controller.prepare(photo.getPhotoUrl(), photo.getPreview(), photo.isValid());
        }
        else
        {
            // Unreachable after the check in onInjected; it only guards a call to setupUi made
            // from elsewhere.
            throw new IllegalStateException("Undefined purpose of starting this fragment!");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Animation follows the fragment's visibility: it resumes here and pauses in onPause.
        movieView.getController().resumeAnimation();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        movieView.getController().pauseAnimation();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Keep a network checked only while its account is still signed in.
        boolean isSignedInFacebook = facebookHelper.isSignedIn();
        // Turns a box off only when its account is not signed in. For example, a checked Facebook
        // box is unchecked after a sign-out, a signed-in checked box stays checked, and no box is
        // ever switched on here. Callbacks are suppressed so unchecking doesn't trigger
        // onCheckedChanged.
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(facebookCheckBox, isSignedInFacebook && facebookCheckBox.isChecked(), this);

        boolean isSignedInTwitter = twitterHelper.isAuthenticated();
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(twitterCheckBox, isSignedInTwitter && twitterCheckBox.isChecked(), this);

        boolean isSignedInTumblr = tumblrHelper.isAuthenticated();
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(tumblrCheckBox, isSignedInTumblr && tumblrCheckBox.isChecked(), this);

        // Unlike the three networks above, Google is checked 500 ms later on the UI thread. The
        // same check runs again from onSignedIn.
        setupGoogleCheckBox();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Hides the keyboard whenever the screen stops, however it is left.
        UiUtils.hideKeyboard(getActivity(), captionEditText);
    }

    @UiThread(delay = 500)
    void setupGoogleCheckBox()
    {
        boolean isSignedInGoogle = plusClientFragment.isAuthenticated();
        // Same rule as in onStart: the Google box stays checked only if the Plus client reports it
        // is authenticated.
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(googleCheckBox, isSignedInGoogle && googleCheckBox.isChecked(), this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Boxes are matched by identity. Checking a network whose account is not signed in opens
        // its sign-in screen. When the user comes back, onStart rechecks sign-in, so a failed or
        // cancelled sign-in leaves the box unchecked.
        if (buttonView == twitterCheckBox)
        {
            if (isChecked && !twitterHelper.isAuthenticated())
            {
                OAuthActivity.startAuthentication(getActivity(), TwitterOAuthFragment.class);
            }
        }
        else if (buttonView == facebookCheckBox)
        {
            if (isChecked && !facebookHelper.isSignedIn())
            {
                BaseActivity.start(this, LinkFacebookFragment_.class);
            }
        }
        else if (buttonView == tumblrCheckBox)
        {
            if (isChecked && !tumblrHelper.isAuthenticated())
            {
                OAuthActivity.startAuthentication(getActivity(), TumblrOAuthFragment_.class);
            }
        }
        else if (buttonView == googleCheckBox)
        {
            if (isChecked && !plusClientFragment.isAuthenticated())
            {
                BaseActivity.start(this, GooglePlusAuthFragment_.class);
            }
        }
        else if (buttonView == emailCheckBox)
        {
            // e-mail sharing needs no sign-in
        }
        else
        {
            // Any other button is rejected, with its resource id in hex to help find it.
            throw new IllegalStateException("Undefined checkbox with id 0x" + Integer.toHexString(buttonView.getId()));
        }
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected()
    {
        UiUtils.hideKeyboard(getActivity(), captionEditText);
        getActivity().finish();
    }

    @OptionsItem(R.id.menuUpload)
    void onUploadMenuItemSelected()
    {
        String caption = captionEditText.getText().toString();
        // Captured before branching, so both modes use the same caption and network list.
        List<SocialNetwork> networksToShare = getNetworksToShare();

        if (isStartedForUploadingGif())
        {
            // Runs before the upload is queued, so an unknown play mode throws here and nothing is
            // uploaded.
            trackGifPlayMode();

            Uploading uploading = new Uploading(gif, networksToShare, caption);
            // Unlike sharing, an upload is queued even when no network is checked.
            getMessenger().uploadPhoto(uploading);

            // Only a guest making a first gif sees the welcome screen. The flag is set before the
            // screen starts, so it appears at most once, and the feed opens after it returns.
            if (AppService.getSession(this).isLoggedInAsGuest() && settings.isFirstGif())
            {
                settings.setFirstGifMade();
                WelcomeGuestFragment.startInActivityForResult(this, WELCOME_SCREEN_REQUEST_ID);
            }
            else
            {
                MainActivity.startClearTopAndShowFeed(this);
            }
        }
        else if (isStartedForSharingUrl())
        {
            // Sharing a URL needs at least one network. With none, an error is shown and the
            // screen stays open.
            if (networksToShare.isEmpty())
            {
                Dialogs.showErrorCrouton(this, R.string.uploading_choose_networks);
            }
            else
            {
                getMessenger().shareUrl(caption, photo.getShotUrl(), photo.getPhotoUrl(), networksToShare);
                getActivity().finish();
            }
        }
        else
        {
            throw new IllegalStateException("Undefined purpose of fragment!");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // There is a single case, so any result code for the welcome request opens the feed; other
        // request codes are ignored.
        switch (requestCode)
        {
            case WELCOME_SCREEN_REQUEST_ID:
                MainActivity.startClearTopAndShowFeed(this);
        }
    }

    @Override
    public void onSignedIn(PlusClient plusClient)
    {
        setupGoogleCheckBox();
    }

    @Override
    public void onSignInFailed()
    {

    }

    private void trackGifPlayMode()
    {
        // Each of the three known play modes is tracked once; any other value throws
        // IllegalArgumentException.
        switch (gif.getPlayMode())
        {
            case FORWARD:
                Analytics.trackGifForwardMode();
                break;

            case BACKWARD:
                Analytics.trackGifBackwardMode();
                break;

            case PING_PONG:
                Analytics.trackGifPingPongMode();
                break;

            default:
                throw new IllegalArgumentException("Undefined mode " + gif.getPlayMode());
        }
    }

    private boolean isStartedForUploadingGif()
    {
        return gif != null;
    }

    private boolean isStartedForSharingUrl()
    {
        return photo != null;
    }

    private List<SocialNetwork> getNetworksToShare()
    {
        // Networks are added in a fixed order: Facebook, Twitter, Tumblr, Google+, then mail. Only
        // checked boxes are included, so the list may be empty.
        List<SocialNetwork> networksToShare = Lists.newArrayList();
        addIfChecked(networksToShare, facebookCheckBox, SocialNetwork.FACEBOOK);
        addIfChecked(networksToShare, twitterCheckBox, SocialNetwork.TWITTER);
        addIfChecked(networksToShare, tumblrCheckBox, SocialNetwork.TUMBLR);
        addIfChecked(networksToShare, googleCheckBox, SocialNetwork.GOOGLE_PLUS);
        addIfChecked(networksToShare, emailCheckBox, SocialNetwork.MAIL);

        return networksToShare;
    }

    private void addIfChecked(List<SocialNetwork> networksToShare, CheckBox checkBox, SocialNetwork socialNetwork)
    {
        if (checkBox.isChecked())
        {
            networksToShare.add(socialNetwork);
        }
    }

    @Override
    protected void onRequestSuccess(Request request, Object result)
    {
        // Acts only on a finished DownloadGifRequest in share mode, and only once the downloader
        // holds frames for this photo's URL. The frames then replace the prepared preview with the
        // full animation.
        if (request.isSame(DownloadGifRequest.class) && isStartedForSharingUrl() && downloader.isDownloaded(photo.getPhotoUrl()))
        {
            List<File> frames = downloader.getFrames(photo.getPhotoUrl());
            movieView.getController().animateFrames(frames, true);
        }
    }

}
