/*
 * First screen for signed-out users: a pager of GIFs sized to the screen width, a guest button and
 * a Facebook button. Once the views are bound, it shifts the buttons up on short screens, sets up
 * the pager and builds the two-line guest label. Either button sends a request through the
 * messenger and shows a progress bar over the tapped button, with both buttons disabled. The
 * finish callback undoes this for the matching button. On success the screen closes and opens the
 * main activity.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.transport.request.auth.CreateAndSignInAnonymousRequest;
import by.obtevan.gifstory.transport.request.auth.SocialAuthorizationRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.MainActivity;
import by.obtevan.gifstory.ui.adapter.WelcomePagerAdapter;
import by.obtevan.gifstory.utils.Spanneds;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.utils.UiUtils;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.viewpagerindicator.IconPageIndicator;

@EFragment
public class WelcomeFragment
        extends FacebookAuthFragment {

    /**
     * Space in dp reserved for the buttons below the square pager; used by getButtonsOffset.
     */
    private final static int BUTTONS_HEIGHT_IN_DP = 200;

    @ViewById(R.id.gifsViewPager)
    ViewPager viewPager;

    @ViewById(R.id.viewPagerIndicator)
    IconPageIndicator pageIndicator;

    @ViewById(R.id.signInAsGuestButton)
    Button signInAsGuestButton;

    @ViewById(R.id.facebookButton)
    Button facebookButton;

    @ViewById(R.id.progressBar)
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, null);
    }

    @AfterViews
    void onInjected() {
        moveButtonsUpIfNeeded();
        initViewPager();
        setSignInButtonText();
    }

    /**
     * A negative offset is split in half: half is added to the indicator's bottom padding and half
     * is taken from the Facebook button's top margin. For example, an offset of -60 adds 30 px of
     * padding and moves the button up 30 px. Integer division truncates toward zero, so -61 gives
     * 30 and -30.
     */
    private void moveButtonsUpIfNeeded() {
        int offset = getButtonsOffset();
        if (offset != 0) {
            pageIndicator.setPadding(0, 0, 0, -offset / 2 + pageIndicator.getPaddingBottom());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) facebookButton.getLayoutParams();
            params.topMargin += offset / 2;
        }
    }

    /**
     * The pager's height equals the screen width, so the space left over is screen height minus
     * width minus the buttons. For example, 480x800 px with 300 px of buttons leaves 20, which is
     * clamped to 0, so nothing moves. At 480x720 the result is -60. The result is never positive.
     */
    private int getButtonsOffset() {
        DisplayMetrics displayMetrics = UiUtils.getDisplayMetrics(getActivity());
        int gifHeight = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int pxButtonHeight = UiUtils.dipToPixels(getActivity(), BUTTONS_HEIGHT_IN_DP);
        return Math.min(screenHeight - gifHeight - pxButtonHeight, 0);
    }

    private void initViewPager() {
        RelativeLayout.LayoutParams viewPagerLayoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        // Makes the pager square, which matches the gifHeight assumption in getButtonsOffset.
        viewPagerLayoutParams.height = UiUtils.getScreenWidthInPixels(getActivity());
        viewPager.setLayoutParams(viewPagerLayoutParams);

        WelcomePagerAdapter vpAdapter = new WelcomePagerAdapter(getFragmentManager());
        viewPager.setAdapter(vpAdapter);
        pageIndicator.setViewPager(viewPager);
    }

    private void setSignInButtonText() {
        String lookAround = getString(R.string.welcome_look_around);
        String signIn = getString(R.string.welcome_sign_in_guest);
        Spanned signInSpanned = Spanneds.makeTwoLineSpanned(lookAround, signIn, 0.5f, true);
        signInAsGuestButton.setText(signInSpanned);
    }

    @Click(R.id.signInAsGuestButton)
    void onSignInAsGuestButtonClick() {
        getMessenger().createAndSignInAnonymous();
        showProgress(false);
    }

    @SuppressWarnings("deprecation")
    private void showProgress(boolean forFbButton) {
        UiUtils.setVisibility(true, progressBar);

        // Only the tapped button loses its text, leaving room for the spinner. Both buttons are
        // disabled so a second request cannot start.
        Button button = forFbButton ? facebookButton : signInAsGuestButton;
        button.setText(null);
        facebookButton.setEnabled(false);
        signInAsGuestButton.setEnabled(false);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        // Places the spinner on the tapped button by aligning their tops. A later call replaces
        // this rule with the new anchor.
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, button.getId());
        progressBar.setLayoutParams(layoutParams);
    }

    @SuppressWarnings("deprecation")
    private void hideProgress(boolean forFbButton) {
        UiUtils.setVisibilityGone(false, progressBar);
        facebookButton.setEnabled(true);
        signInAsGuestButton.setEnabled(true);

        if (forFbButton) {
            facebookButton.setText(R.string.welcome_sign_in_facebook);
        } else {
            // The guest label is rebuilt because showProgress cleared it.
            setSignInButtonText();
        }
    }

    @Click(R.id.signInTextView)
    void onSignInTextViewClick() {
        BaseActivity.start(this, SignInFragment_.class);
    }

    @Click(R.id.facebookButton)
    void onSignInViaFacebookButtonClick() {
        authenticateViaFacebook(false);
        // The progress bar appears right away, before any token exists, and is undone by
        // onAuthenticationError or onRequestFinish.
        showProgress(true);
    }

    @Override
    protected void onAuthenticated(String token) {
        // The progress bar is already showing from the button click, so only the token is sent
        // here.
        getMessenger().authorizeByFacebook(token);
    }

    @Override
    protected void onAuthenticationError() {
        super.onAuthenticationError();
        hideProgress(true);
    }

    @Override
    protected void onRequestFinish(Request request) {
        if (request.isSame(SocialAuthorizationRequest.class, CreateAndSignInAnonymousRequest.class)) {
            // Restores the Facebook button when the finished request is the social one, and the
            // guest button otherwise.
            hideProgress(request.isSame(SocialAuthorizationRequest.class));
        }
    }

    @Override
    protected void onRequestSuccess(Request request, Object result) {
        if (request.isSame(SocialAuthorizationRequest.class, CreateAndSignInAnonymousRequest.class)) {
            // This activity is finished first, then MainActivity is launched from it with
            // clear-top.
            getActivity().finish();
            MainActivity.startClearTop(getActivity());
        }
    }
}
