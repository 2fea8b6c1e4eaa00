/*
 * Concrete ProfileInfoView that inflates view_profile_info into itself and assigns each child
 * field by id. It then attaches click listeners that forward edit-button and website taps to the
 * parent's handlers, and finally calls onInjected. build is the entry point: it constructs the
 * view and calls onFinishInflate, which does all of this once, guarded by mAlreadyInflated_.
 * Fields are assigned before onInjected runs because that method uses followButton.
 */
package by.obtevan.gifstory.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import by.obtevan.gifstory.R;

public final class ProfileInfoView_
        extends ProfileInfoView {

    private Context context_;

    /**
     * Set on the first onFinishInflate so a later call neither inflates the layout again nor
     * reassigns fields and listeners.
     */
    private boolean mAlreadyInflated_ = false;

    public ProfileInfoView_(Context context) {
        super(context);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * Use this rather than the constructor, since only onFinishInflate inflates the layout and
     * fills the fields that bindUser needs.
     */
    public static ProfileInfoView build(Context context) {
        ProfileInfoView_ instance = new ProfileInfoView_(context);
        instance.onFinishInflate();
        return instance;
    }

    private void afterSetContentView_() {
        nicknameTextView = ((TextView) findViewById(R.id.nicknameTextView));
        urlTextView = ((TextView) findViewById(R.id.urlTextView));
        avatarImageView = ((ImageView) findViewById(R.id.avatarImageView));
        bioTextView = ((TextView) findViewById(R.id.bioTextView));
        addressTextView = ((TextView) findViewById(R.id.addressTextView));
        followButton = ((ToggleButton) findViewById(R.id.followButton));
        infoContainer = findViewById(R.id.infoContainer);
        tabsRadioGroup = ((RadioGroup) findViewById(R.id.tabsRadioGroup));
        followersRadioButton = ((RadioButton) findViewById(R.id.followersRadioButton));
        editProfileButton = findViewById(R.id.editProfileButton);
        followingRadioButton = ((RadioButton) findViewById(R.id.followingRadioButton));
        userPhotosRadioButton = ((RadioButton) findViewById(R.id.userPhotosRadioButton));
        nameTextView = ((TextView) findViewById(R.id.nameTextView));
        likesRadioButton = ((RadioButton) findViewById(R.id.likesRadioButton));
        {
            // A listener is attached only when the id is found, so a layout without it leaves the
            // handler unreachable instead of throwing.
            View view = findViewById(R.id.editProfileButton);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view_) {
                        ProfileInfoView_.this.onEditButtonClick();
                    }

                });
            }
        }
        {
            View view = findViewById(R.id.urlTextView);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view_) {
                        ProfileInfoView_.this.onUrlTextViewClick();
                    }

                });
            }
        }
        // Last step, after every field is assigned, because it sets the listener on followButton.
        onInjected();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.view_profile_info, this);
            afterSetContentView_();
        }
        // The parent's onFinishInflate runs on every call, including repeated ones that the guard
        // skips.
        super.onFinishInflate();
    }

}
