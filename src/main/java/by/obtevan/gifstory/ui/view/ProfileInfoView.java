/*
 * Fills a user profile header with the avatar, name, nickname, address, bio and website, plus four
 * tabs that show counts. It also reports follow toggles, edit clicks and tab changes to one
 * OnEventsListener. bindUser copies User data into the views and decides which views show. The
 * follow toggle is wired once the views are injected, but the tab group only reports changes after
 * setListener. Each callback is dropped while the listener is null, so the host controls delivery
 * through setListener and removeTabChangedListener.
 */
package by.obtevan.gifstory.ui.view;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.utils.GifstoryUtils;
import by.obtevan.gifstory.utils.ImageHelper;
import by.obtevan.gifstory.utils.Spanneds;

import com.danikula.android.garden.utils.Intents;
import com.danikula.android.garden.utils.StringUtils;
import com.danikula.android.garden.utils.UiUtils;
import com.google.common.base.Preconditions;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_profile_info)
public class ProfileInfoView extends LinearLayout implements RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Every call is skipped while no listener is set. onTabChanged receives the child position
     * inside tabsRadioGroup, which is the same index setActiveTab takes.
     */
    public interface OnEventsListener {
        void onFollowButtonClick(boolean followed);

        void onEditProfileButtonClick();

        void onTabChanged(int index);
    }

    @ViewById(R.id.avatarImageView)
    ImageView avatarImageView;

    @ViewById(R.id.bioTextView)
    TextView bioTextView;

    @ViewById(R.id.addressTextView)
    TextView addressTextView;

    @ViewById(R.id.urlTextView)
    TextView urlTextView;

    @ViewById(R.id.nameTextView)
    TextView nameTextView;

    @ViewById(R.id.infoContainer)
    View infoContainer;

    @ViewById(R.id.followButton)
    ToggleButton followButton;

    @ViewById(R.id.editProfileButton)
    View editProfileButton;

    @ViewById(R.id.tabsRadioGroup)
    RadioGroup tabsRadioGroup;

    @ViewById(R.id.nicknameTextView)
    TextView nicknameTextView;

    @ViewById(R.id.userPhotosRadioButton)
    RadioButton userPhotosRadioButton;

    @ViewById(R.id.followersRadioButton)
    RadioButton followersRadioButton;

    @ViewById(R.id.followingRadioButton)
    RadioButton followingRadioButton;

    @ViewById(R.id.likesRadioButton)
    RadioButton likesRadioButton;

    /**
     * Null until setListener and again after removeTabChangedListener; the follow, edit and tab
     * paths all check it before calling.
     */
    private OnEventsListener listener;

    /**
     * Only a Context constructor exists, so the bottom padding and vertical orientation are set in
     * code rather than from layout attributes.
     */
    public ProfileInfoView(Context context) {
        super(context);
        int bottomPadding = getResources().getDimensionPixelSize(R.dimen.normal_padding);
        setPadding(0, 0, 0, bottomPadding);
        setOrientation(VERTICAL);
    }

    /**
     * Runs once the child fields are assigned; only the follow toggle is wired here, while the tab
     * group waits for setListener.
     */
    @AfterViews
    void onInjected() {
        followButton.setOnCheckedChangeListener(this);
    }

    public void bindUser(User user, boolean myProfile) {
        Preconditions.checkNotNull(user, "User must not be null!");

        ImageHelper.loadUserAvatar(user.getAvatar(), avatarImageView);

        String name = user.getFullName();
        // Only an anonymous user viewing their own profile gets the guest string instead of
        // getFullName, drawn at the extra_medium_text_size dimension in pixels.
        if (user.isAnonymous() && myProfile) {
            int textSize = getResources().getDimensionPixelSize(R.dimen.extra_medium_text_size);
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            name = getResources().getString(R.string.profile_guest_name);
        }
        nameTextView.setText(name);
        nicknameTextView.setText(user.getNickName());
        addressTextView.setText(user.getAddress());
        bioTextView.setText(user.getBio());

        // Website is bound before the visibility pass because hideIfEmpty reads the text that
        // bindWebsite leaves in urlTextView.
        bindWebsite(user.getWebsite());
        checkViewsVisibility(user, myProfile);

        // A plain setChecked would fire onCheckedChanged and forward a follow click to the
        // listener. This helper is given this view, the toggle's listener, so the state can be set
        // apart from that callback.
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(followButton, user.isFollowed(), this);
        bindTabLabels(user);
    }

    private void checkViewsVisibility(User user, boolean myProfile) {

        // The two buttons get opposite flags, so the edit button and the follow toggle swap with
        // myProfile.
        UiUtils.setVisibilityGone(myProfile, editProfileButton);
        UiUtils.setVisibilityGone(!myProfile, followButton);

        UiUtils.hideIfEmpty(urlTextView, addressTextView, bioTextView);

        // The container is hidden for an anonymous user even when some info is set, and for any
        // user whose website, address and bio are all empty.
        final boolean userInfoIsEmpty = StringUtils.areAllEmpty(user.getWebsite(), user.getAddress(),
                user.getBio());

        boolean shouldHideInfo = user.isAnonymous() || userInfoIsEmpty;
        UiUtils.setVisibilityGone(!shouldHideInfo, infoContainer);
    }

    private void bindWebsite(String website) {
        boolean hasWebsite = !TextUtils.isEmpty(website);

        if (hasWebsite) { // underlined text without a link; empty text when there is no website
            SpannableStringBuilder spannableWebsite = new SpannableStringBuilder(website);
            spannableWebsite.setSpan(new UnderlineSpan(), 0, website.length(), 0);
            urlTextView.setText(spannableWebsite);
        } else {
            // Null text leaves the view empty, which hideIfEmpty and onUrlTextViewClick both treat
            // as no website.
            urlTextView.setText(null);
        }
    }

    public void setListener(OnEventsListener listener) {
        // A null listener throws from checkNotNull; tab changes start reaching the listener only
        // from this point.
        this.listener = Preconditions.checkNotNull(listener);
        tabsRadioGroup.setOnCheckedChangeListener(this);
    }

    public void removeTabChangedListener() {
        // Clearing the listener also stops follow and edit events, not just tab changes.
        this.listener = null;
        tabsRadioGroup.setOnCheckedChangeListener(null);
    }

    private void bindTabLabels(User user) {
        bindTabText(userPhotosRadioButton, user.getPhotoCount(), R.string.profile_count_user_photos);
        bindTabText(followersRadioButton, user.getFollowersCount(), R.string.profile_count_followers);
        bindTabText(followingRadioButton, user.getFollowingsCount(), R.string.profile_count_followings);
        bindTabText(likesRadioButton, user.getLikesCount(), R.string.profile_count_likes);
    }

    private void bindTabText(RadioButton tab, int counter, int caption) {
        String label = getResources().getString(caption);
        // For example, 12 followers gives "12" paired with the followers caption; 0.7f and true
        // are passed straight to makeTwoLineSpanned.
        Spanned spanned = Spanneds.makeTwoLineSpanned(Integer.toString(counter), label, 0.7f, true);
        tab.setText(spanned);
    }

    public void setActiveTab(int index) {
        // index is a child position in tabsRadioGroup. Out of range, getChildAt returns null and
        // setChecked throws. With a listener set, the check change is reported back through
        // onTabChanged.
        RadioButton tab = (RadioButton) tabsRadioGroup.getChildAt(index);
        tab.setChecked(true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (listener != null) {
            // Turns the checked id back into a child position, so the tab order in the layout
            // defines the indexes the listener sees.
            View radioButton = group.findViewById(checkedId);
            int index = group.indexOfChild(radioButton);
            listener.onTabChanged(index);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            listener.onFollowButtonClick(isChecked);
        }
    }

    @Click(R.id.editProfileButton)
    void onEditButtonClick() {
        if (listener != null) {
            listener.onEditProfileButtonClick();
        }
    }

    @Click(R.id.urlTextView)
    void onUrlTextViewClick() {
        // Reads the address back from the displayed text, which bindWebsite either filled or set
        // to null.
        String url = urlTextView.getText().toString();

        if (!TextUtils.isEmpty(url)) {
            String httpPrefix = "http";
            if (!url.startsWith(httpPrefix)) {
                url = httpPrefix + "://" + url;
            }
            Intents.openBrowser(getContext(), url);
        }
    }
}
