/*
 * Shows a welcome screen to a user logged in as a guest, drawn over a blurred copy of the screen
 * they came from, and offers to turn the guest into a full profile by Facebook or by email. Both
 * static starters build the same arguments: makeArguments captures and blurs the caller's current
 * screen and passes the file path as ARG_BG_PATH. In the Facebook path, authenticateViaFacebook
 * leads to onAuthenticated, which sends the token through the messenger and shows the progress
 * bar. The request callbacks then hide the bar and, on success, open the main screen.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.request.auth.SocialAuthorizationRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.BaseFullScreenActivity;
import by.obtevan.gifstory.ui.MainActivity;
import by.obtevan.gifstory.ui.support.IntentBuilder;
import by.obtevan.gifstory.utils.BitmapUtils;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.utils.Bundles;
import com.danikula.android.garden.utils.UiUtils;
import com.google.common.base.Preconditions;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.IOException;

@EFragment
public class WelcomeGuestFragment extends FacebookAuthFragment {

    /**
     * Argument key for the blurred background file path; the value is null when the screenshot
     * could not be made.
     */
    public static final String ARG_BG_PATH = "bgPath";

    @ViewById(R.id.guestNameTextView)
    TextView guestNameTextView;

    @ViewById(R.id.progressBar)
    ProgressBar progressBar;

    @FragmentArg(ARG_BG_PATH)
    String backgroundPath;

    @ViewById(R.id.rootView)
    View rootView;

    /**
     * Opens the welcome screen inside a full-screen activity whose result comes back to
     * startFragment under requestCode; the fragment class name and its argument bundle travel as
     * extras.
     */
    public static void startInActivityForResult(Fragment startFragment, int requestCode) {
        new IntentBuilder(startFragment.getActivity(), BaseFullScreenActivity.class)
                .arg(BaseActivity.CONTENT_FRAGMENT, WelcomeGuestFragment_.class.getName())
                .arg(BaseActivity.FRAGMENT_ARGUMENTS, makeArguments(startFragment.getActivity()))
                .startForResult(startFragment, requestCode);
    }

    public static void startInActivity(Activity startActivity) {
        BaseFullScreenActivity.startFullScreen(startActivity, WelcomeGuestFragment_.class,
                makeArguments(startActivity));
    }

    /**
     * The screenshot is taken synchronously before the intent is built, so it captures the calling
     * screen as it looks at launch rather than the welcome screen.
     */
    private static Bundle makeArguments(Activity startActivity) {
        String screenShotPath = makeScreenShot(startActivity);
        return Bundles.newStringValueBundle(ARG_BG_PATH, screenShotPath);
    }

    /**
     * Makes blurred screen shot and returns it's path
     * @param startActivity activity, where non-blurred screen shot will be caught
     * @return absolute path of blurred screen shot
     */
    private static String makeScreenShot(Activity startActivity) {
        // Stays null if blurring or saving throws IOException, so the launch still goes ahead,
        // only without a custom background.
        String screenShotPath = null;
        try {
            Resources resources = startActivity.getResources();
            // The radius is read as a dimension converted to pixels, so the blur strength scales
            // with screen density.
            int blurRadius = resources.getDimensionPixelSize(R.dimen.blur_radius);
            File screenShot = BitmapUtils.blurScreenAndSave(startActivity, blurRadius,
                    R.drawable.bg_app_window);
            screenShotPath = screenShot.getAbsolutePath();
        } catch (IOException ex) {
            Log.e(GifstoryApplication.LOG_TAG, "Error making screen shot", ex);
        }
        return screenShotPath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the view is not attached here; the fragment framework adds
        // the returned view to the container.
        return inflater.inflate(R.layout.fragment_welcome_guest, null);
    }

    @AfterViews
    void onInjected() {
        Session session = AppService.getSession(this);
        // Throws IllegalArgumentException when the session is not a guest login, so this screen
        // must only be opened for guests.
        Preconditions.checkArgument(session.isLoggedInAsGuest(), "This fragment can be used only for logged in guests!");

        // Null when makeScreenShot failed; the layout's own background is kept in that case.
        if (backgroundPath != null) {
            Bitmap bg = BitmapFactory.decodeFile(backgroundPath);
            BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bg);
            rootView.setBackgroundDrawable(bgDrawable);
        }

        User guest = session.getLoggedInUser();
        guestNameTextView.setText(guest.getNickName());
    }

    @Click(R.id.closeButton)
    void onCloseButtonClick() {
        getActivity().finish();
    }

    @Click(R.id.createProfileUsingFacebookButton)
    void onCreateProfileUsingFacebookButtonClick() {
        // The Facebook token arrives later through onAuthenticated.
        authenticateViaFacebook(false);
    }

    @Override
    protected void onAuthenticated(String accessToken) {
        getMessenger().authorizeByFacebook(accessToken);
        // The progress bar stays visible until onRequestFinish reports the
        // SocialAuthorizationRequest.
        UiUtils.setVisibility(true, progressBar);
    }

    @Click(R.id.createProfileUsingEmailButton)
    void onCreateProfileUsingEmailButtonClick() {
        BaseActivity.start(this, SignUpFragment_.class);
    }

    /**
     * Hide progress bar when user try sign up or sign in by Facebook
     * @param request executed request
     */
    @Override
    protected void onRequestFinish(Request request) {
        // Other requests finishing on the shared messenger are ignored, so only the Facebook
        // authorization controls the progress bar.
        if (request.isSame(SocialAuthorizationRequest.class)) {
            UiUtils.setVisibility(false, progressBar);
        }
    }

    /**
     * User logged in by facebook
     */
    @Override
    protected void onRequestSuccess(Request request, Object result) {
        if (request.isSame(SocialAuthorizationRequest.class)) {
            // Runs only on success of the social authorization; the guest screen leaves through
            // MainActivity.startClearTop rather than by finishing itself here.
            MainActivity.startClearTop(getActivity());
        }
    }
}
