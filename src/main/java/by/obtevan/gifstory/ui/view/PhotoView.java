/*
 * Shows one story item: the animated image, author, time, likers and a shortened list of comments,
 * and turns taps into navigation, like and unlike requests, and option actions. A host fills it
 * with bindPhoto, or with bindPhotoLikesAndComments for just the social part, and drives playback
 * through onUiResumed and onUiPaused and the animation methods, all of which pass through to the
 * MovieView controller. The bound Photo is shared mutable state: toggling the like edits its flag
 * and liker list and then redraws the likers text. The More button opens OptionsDialogFragment,
 * which posts a PhotoActionEvent on the default EventBus. Every resumed PhotoView receives that
 * event, and only the one whose photo id matches acts on it, for example by starting GifSaver in
 * the background.
 */
package by.obtevan.gifstory.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.event.PhotoActionEvent;
import by.obtevan.gifstory.gif.GifException;
import by.obtevan.gifstory.gif.Gifflen;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.model.TinyComment;
import by.obtevan.gifstory.ui.ProfileActivity;
import by.obtevan.gifstory.ui.fragment.CommentsFragment;
import by.obtevan.gifstory.ui.fragment.SharePhotoFragment;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.view.gif.MovieView;
import by.obtevan.gifstory.utils.GifstoryUtils;
import by.obtevan.gifstory.utils.ImageHelper;
import by.obtevan.gifstory.utils.UriUtils;

import com.danikula.android.garden.utils.UiUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.DimensionPixelSizeRes;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@EViewGroup(R.layout.view_photo)
public class PhotoView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    /**
     * Six or more likers switch the likes line from clickable nicknames to a count string: 5
     * likers show five links, 6 show the count text.
     */
    private static final int LIKES_TO_SHOW = 6;
    private static final int LAST_COMMENTS_TO_SHOW = 3;
    /**
     * More than five comments, so six or more, show only the first one plus the last
     * LAST_COMMENTS_TO_SHOW; five or fewer are all shown in the last-comments view.
     */
    private static final int MAX_COMMENTS_TO_SHOW = 5;

    /**
     * Null until the first bind; isPhotoBind checks it, so the click, like and event handlers do
     * nothing before data arrives.
     */
    private Photo photo;

    @DimensionPixelSizeRes(R.dimen.large_padding)
    int largePadding;

    @ViewById MovieView storyImageView;
    @ViewById TextView firstCommentTextView;
    @ViewById View moreButton;
    @ViewById TextView lastCommentsTextView;
    @ViewById(R.id.likeButton) ToggleButton likeToggleButton;
    @ViewById(R.id.viewAllCommentsTextView) Button viewAllCommentsButton;
    @ViewById View gifBarView;
    @ViewById View commentButton;
    @ViewById View likeImageView;
    @ViewById TimeTextView timeTextView;
    @ViewById TextView authorTextView;
    @ViewById ImageView avatarImageView;
    @ViewById TextView likesTextView;

    /**
     * Guards onUiResumed so the controller is not resumed twice and the view does not register
     * twice on the bus; onUiPaused clears it.
     */
    boolean isResumed;

    public PhotoView(Context context) {
        super(context);
        init();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // onMoreButtonClick casts the context to FragmentActivity to show the options dialog, so
        // any other context fails here at construction with IllegalStateException.
        Preconditions.checkState(getContext() instanceof FragmentActivity, "This view can be used only in FragmentActivity");
        setOrientation(VERTICAL);
    }

    @AfterViews
    void onInflated() {
        likeToggleButton.setOnCheckedChangeListener(this);
        // One shared LinkMovementMethod makes the user-link spans in the likes and comment texts
        // respond to taps.
        MovementMethod linkMovementMethod = LinkMovementMethod.getInstance();
        likesTextView.setMovementMethod(linkMovementMethod);
        firstCommentTextView.setMovementMethod(linkMovementMethod);
        lastCommentsTextView.setMovementMethod(linkMovementMethod);

        // A double tap checks the like toggle, which runs onCheckedChanged and so likes through
        // the normal path; on an already checked toggle, setChecked(true) changes nothing and the
        // listener is not called.
        storyImageView.addOnPlayListener(new MovieView.OnMovieListener() {
            @Override
            public void onDoubleTap() {
                likeToggleButton.setChecked(true);
            }
        });
        storyImageView.setPauseMode(MovieView.PauseMode.HOLD);
    }

    public void onUiResumed() {
        if (!isResumed) {
            storyImageView.getController().onUiResumed();
            // Registers only for PhotoActionEvent, which is delivered to onEvent.
            EventBus.getDefault().register(this, PhotoActionEvent.class);
            isResumed = true;
        }
    }

    public void onUiPaused() {
        storyImageView.getController().onUiPaused();
        EventBus.getDefault().unregister(this);
        isResumed = false;
    }

    public void resumeAnimation() {
        storyImageView.getController().resumeAnimation();
    }

    public void pauseAnimation() {
        storyImageView.getController().pauseAnimation();
    }

    public void stopAnimation() {
        storyImageView.getController().stopAnimation();
    }

    /**
     * Full bind: enables buttons by validity, loads the header data, restores the like state,
     * redraws likers and comments, and prepares the movie with its URL, preview and validity.
     */
    public void bindPhoto(Photo photo) {
        this.photo = Preconditions.checkNotNull(photo, "Photo must not be null!");

        // An invalid photo keeps the like, comment and more buttons disabled; setGifBarEnabled
        // keeps the same rule.
        likeToggleButton.setEnabled(photo.isValid());
        commentButton.setEnabled(photo.isValid());
        moreButton.setEnabled(photo.isValid());
        ImageHelper.loadUserAvatar(photo.getUserIcon(), avatarImageView);
        authorTextView.setText(photo.getUsername());
        timeTextView.setDate(photo.getCreateDate());
        // A plain setChecked here would run onCheckedChanged, which edits the liker list and sends
        // a like or unlike request on every bind.
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(likeToggleButton, photo.isLikedByCurrentUser(), this);

        bindPhotoLikesAndComments(photo);

        storyImageView.getController().prepare(photo.getPhotoUrl(), photo.getPreview(), photo.isValid());
    }

    /**
     * Redraws only likers and comments, and can be called by itself after either changes; it also
     * replaces the bound photo.
     */
    public void bindPhotoLikesAndComments(Photo photo) {
        this.photo = Preconditions.checkNotNull(photo, "Photo must not be null!");

        List<TinyComment> commentList = photo.getCommentList();
        bindComments(commentList);

        Iterable<String> likersNicknames = photo.getLikerNicknames();
        bindLikers(likersNicknames);

        // The bottom padding depends on whether a comments block follows the likes line.
        setupLikersAndCommentsPadding(!commentList.isEmpty());
    }

    /**
     * Enabling never overrides validity: with no bound photo or an invalid one, the buttons stay
     * off whatever isEnabled is.
     */
    public void setGifBarEnabled(boolean isEnabled) {
        boolean isBindPhotoValid = photo != null && photo.isValid();
        likeToggleButton.setEnabled(isBindPhotoValid && isEnabled);
        commentButton.setEnabled(isBindPhotoValid && isEnabled);
        moreButton.setEnabled(isBindPhotoValid && isEnabled);
    }

    private void bindLikers(Iterable<String> nicknames) {
        // Copied into a list so it can be checked for emptiness, counted and passed to
        // makeUserLinks.
        ArrayList<String> nicknamesList = Lists.newArrayList(nicknames);

        UiUtils.setVisibilityGone(!nicknamesList.isEmpty(), likesTextView);
        int likesCount = nicknamesList.size();
        if (likesCount >= LIKES_TO_SHOW) {
            String text = getResources().getString(R.string.photo_many_likes, likesCount);
            likesTextView.setText(text);
        } else {
            CharSequence links = UriUtils.makeUserLinks(nicknamesList);
            likesTextView.setText(links);
        }
    }

    /**
     * The large padding goes under whichever block is last: the likes line when there are no
     * comments, otherwise the last-comments line.
     */
    private void setupLikersAndCommentsPadding(boolean isCommentsExists) {
        setBottomPadding(likesTextView, isCommentsExists ? 0 : largePadding);
        setBottomPadding(lastCommentsTextView, isCommentsExists ? largePadding : 0);
    }

    private void setBottomPadding(View view, int padding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding);
    }

    /**
     * With 8 comments, the all-comments button shows with the total 8, firstComments gets comment
     * 0, lastComments gets indices 5 to 7, and the icon marks hidden comments. With 4 comments,
     * the button is gone, the first view is hidden because its list is empty, and all four go in
     * the last view.
     */
    private void bindComments(List<TinyComment> comments) {
        int totalCommentsCount = comments.size();
        boolean isManyComments = totalCommentsCount > MAX_COMMENTS_TO_SHOW;
        UiUtils.setVisibilityGone(isManyComments, viewAllCommentsButton);
        if (comments.isEmpty()) {
            // Only hides both comment views; the button label and icon keep whatever they were set
            // to before.
            UiUtils.setVisibilityGone(false, firstCommentTextView, lastCommentsTextView);
        } else {
            String viewCommentsLabel = getResources().getString(R.string.photo_view_all_comments, totalCommentsCount);
            viewAllCommentsButton.setText(viewCommentsLabel);

            List<TinyComment> firstComments = Lists.newArrayList();
            List<TinyComment> lastComments = Lists.newArrayList();
            if (isManyComments) {
                firstComments.add(comments.get(0));
                // The end of subList is exclusive, so this takes the last three; the start index
                // is at least 3 because isManyComments means size is 6 or more.
                lastComments.addAll(comments.subList(totalCommentsCount - LAST_COMMENTS_TO_SHOW, totalCommentsCount));
            } else {
                lastComments.addAll(comments);
            }
            bindCommentsToTextView(firstComments, firstCommentTextView);
            bindCommentsToTextView(lastComments, lastCommentsTextView);

            int iconRes = isManyComments ? R.drawable.ic_invisible_comments : R.drawable.ic_comments;
            lastCommentsTextView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
    }

    private void bindCommentsToTextView(List<TinyComment> comments, TextView textView) {
        // An empty list hides the view, which is what happens to firstCommentTextView when there
        // are few comments.
        UiUtils.setVisibilityGone(!comments.isEmpty(), textView);

        Spannable commentsSpannable = buildCommentsSpannable(comments);
        textView.setText(commentsSpannable);
    }

    /**
     * Builds "author body", with the author as a user link and the nicknames inside the body
     * linked as well.
     */
    private CharSequence linkifyAuthorAndComment(String authorNickName, String commentBody) {
        SpannableStringBuilder authorAndComment = new SpannableStringBuilder();
        CharSequence author = UriUtils.linkifyUser(authorNickName);
        CharSequence text = UriUtils.linkifyNicknames(commentBody);
        authorAndComment.append(author).append(' ').append(text);
        return authorAndComment;
    }

    private Spannable buildCommentsSpannable(List<TinyComment> commentsList) {
        SpannableStringBuilder comments = new SpannableStringBuilder();

        int index = 0;
        for (TinyComment comment : commentsList) {
            String author = comment.getAuthor();
            CharSequence authorAndComment = linkifyAuthorAndComment(author, comment.getBody());
            comments.append(authorAndComment);
            // Separates comments with newlines and adds none after the last: three comments get
            // two newlines. index counts the comments appended so far.
            if (index++ != commentsList.size() - 1) {
                comments.append('\n');
            }
        }
        return comments;
    }

    public int getGifViewTopOffset(View parent) {
        return GifstoryUtils.getTopOffset(storyImageView, parent);
    }

    @Click(R.id.commentButton)
    void onCommentButtonClick() {
        if (isPhotoBind()) {
            CommentsFragment.startInActivity(getContext(), photo.getId(), photo.getUserId(), true);
        }
    }

    @Click(R.id.moreButton)
    void onMoreButtonClick() {
        if (isPhotoBind()) {
            FragmentActivity fragmentActivity = (FragmentActivity) getContext();
            // The dialog gets the Photo through its arguments; the chosen action comes back
            // through EventBus to onEvent, not through a callback.
            OptionsDialogFragment.newInstance(photo).show(fragmentActivity.getSupportFragmentManager(), "OptionsDialog");
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private void onEvent(PhotoActionEvent event) {
        // Every resumed PhotoView receives each event, so the id check limits the action to the
        // view showing that photo.
        if (isPhotoBind() && event.photo.getId() == photo.getId()) {
            switch (event.action) {
                case REPORT:
                    AppService.getMessenger(getContext()).deleteMyPhoto(photo.getId());
                    break;
                case SHARE:
                    SharePhotoFragment.startForSharing(getContext(), photo);
                    break;
                case COPY_URL:
                    GifstoryUtils.copyTextToClipboard(getContext(), photo.getShotUrl());
                    Dialogs.showCrouton(getContext().getString(R.string.photo_more_dialog_options_url_copied), false);
                    break;
                case SAVE_GIF:
                    Dialogs.showCrouton(getContext().getString(R.string.photo_more_dialog_appear_soon), false);
                    // GifSaver gets the application context, so the background task keeps no
                    // reference to the activity; only a failure is reported to the user.
                    new GifSaver(getContext().getApplicationContext(), photo).execute();
                    break;
                default:
                    // An Action constant with no case here throws on the main thread when it is
                    // chosen.
                    throw new IllegalArgumentException("Undefined action " + event.action);
            }
        }
    }

    @Click(R.id.avatarImageView)
    void onAvatarClick() {
        if (isPhotoBind()) {
            ProfileActivity.start(getContext(), photo.getUserId());
        }
    }

    @Click(R.id.authorTextView)
    void onAuthorClick() {
        // The author name and the avatar both open the same profile.
        onAvatarClick();
    }

    @Click(R.id.viewAllCommentsTextView)
    void onViewAllCommentsClick() {
        if (isPhotoBind()) {
            CommentsFragment.startInActivity(getContext(), photo.getId(), photo.getUserId(), false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isPhotoBind()) {
            photo.setLikedByCurrentUser(isChecked);
        }

        if (isChecked) {
            onPhotoLiked();
        } else {
            onPhotoDisliked();
        }
    }

    /**
     * The animation plays even with no bound photo; then the current user's nickname is added to
     * the liker list, the likes line is redrawn and the like request is sent.
     */
    private void onPhotoLiked() {
        animateLikeImageView();
        if (isPhotoBind()) {
            String myNickName = AppService.getSession(getContext()).getLoggedInUser().getNickName();
            List<String> likerNicknames = photo.addLiker(myNickName);
            bindLikers(likerNicknames);
        }
        if (isPhotoBind()) {
            AppService.getMessenger(getContext()).like(photo.getId());
        }
    }

    /**
     * Mirrors onPhotoLiked without the animation: it removes the current user's nickname, redraws
     * the likes line and sends unlike.
     */
    private void onPhotoDisliked() {
        if (isPhotoBind()) {
            String myNickName = Session.get(getContext()).getLoggedInUser().getNickName();
            List<String> likerNicknames = photo.removeLiker(myNickName);
            bindLikers(likerNicknames);
        }
        if (isPhotoBind()) {
            AppService.getMessenger(getContext()).unlike(photo.getId());
        }
    }

    private boolean isPhotoBind() {
        return photo != null;
    }

    /**
     * The heart view is visible only while the photo_like animation runs and is gone once it ends.
     */
    private void animateLikeImageView() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.photo_like);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                likeImageView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeImageView.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        likeImageView.startAnimation(animation);
    }

    /**
     * Builds a gallery GIF from the downloaded frame files off the main thread; being static and
     * holding only a context and the photo, it keeps no reference to the view.
     */
    private static class GifSaver extends AsyncTask<Void, Void, Boolean> {
        private Photo photo;
        private Context context;

        public GifSaver(Context context, Photo photo) {
            this.photo = photo;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File framesDirectory = AppService.getDownloader(context).getFramesDirectory(photo.getPhotoUrl());
            File targetFile = GifstoryUtils.newGalleryGifFile(photo.getId());
            Log.d(GifstoryApplication.LOG_TAG, String.format("Saving photo %s to %s", photo, targetFile));
            try {
                // An existing file for this photo id counts as success and is not built again.
                if (!targetFile.exists()) {
                    Gifflen.makeAnimatedGif(framesDirectory, targetFile);
                    GifstoryUtils.scanMediaFile(context, targetFile);
                    Log.d(GifstoryApplication.LOG_TAG, String.format("Photo photo %s is saved to %s", photo, targetFile));
                } else {
                    Log.d(GifstoryApplication.LOG_TAG, String.format("Skip saving photo %s to %s: file exists", photo, targetFile));
                }
                return true;
            } catch (GifException e) {
                Log.e(GifstoryApplication.LOG_TAG, String.format("Error saving photo %s to %s", photo, targetFile), e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Dialogs.showCrouton(context.getString(R.string.photo_more_dialog_saving_error), true);
            }
        }
    }

    /**
     * Keeps the photo only in its arguments bundle, which the framework restores when the fragment
     * is recreated, and reports the choice by posting an event.
     */
    public static class OptionsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        private static final String ARG_PHOTO = "photo";

        public static DialogFragment newInstance(Photo photo) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(ARG_PHOTO, photo);
            DialogFragment dialogFragment = new OptionsDialogFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Photo photo = (Photo) getArguments().getSerializable(ARG_PHOTO);
            // Saving is offered only for the current user's own photo whose frames are already
            // downloaded; getLabels gets both flags.
            boolean isMyPhoto = photo.getUserId() == AppService.getSession(getActivity()).getLoggedInUser().getId();
            boolean isPhotoDownloaded = AppService.getDownloader(getActivity()).isDownloaded(photo.getPhotoUrl());
            boolean isSaveAvailable = isMyPhoto && isPhotoDownloaded;

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.photo_more_dialog_title)
                    .setPositiveButton(android.R.string.cancel, this)
                    .setItems(PhotoActionEvent.Action.getLabels(getActivity(), isMyPhoto, isSaveAvailable), this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The positive button is Cancel, so it posts nothing; a list row gives a which of 0 or
            // more, used as the ordinal into Action.values().
            if (which != DialogInterface.BUTTON_POSITIVE) {
                Photo photo = (Photo) getArguments().getSerializable(ARG_PHOTO);
                PhotoActionEvent.Action action = PhotoActionEvent.Action.values()[which];
                PhotoActionEvent event = new PhotoActionEvent(photo, action);
                EventBus.getDefault().post(event);
            }
        }
    }
}
