/*
 * Robolectric tests that drive the photo details, comments, options, share and profile screens,
 * then check the records of the server inherited from AppTestBase together with the app's local
 * Storage. Before every test the app signs in as a guest, and a second signed-in client uploads a
 * four-frame GIF, so each test starts facing another user's photo. The helpers open screens in a
 * fixed order: main, then the photo, then its comments or options dialog. Each one waits on view
 * state before handing the activity back. Tests wait for requests of the given classes to finish
 * before reading server state, because the work runs asynchronously.
 */
package by.obtevan.gifstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.gif.Downloader;
import by.obtevan.gifstory.gif.GifEngine;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.model.TinyComment;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.server.Data;
import by.obtevan.gifstory.social.SocialException;
import by.obtevan.gifstory.social.TwitterHelper;
import by.obtevan.gifstory.transport.Messenger;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.DeleteCommentRequest;
import by.obtevan.gifstory.transport.request.PostCommentRequest;
import by.obtevan.gifstory.transport.request.like.LikeDislikeRequest;
import by.obtevan.gifstory.transport.request.photo.CommentsRequest;
import by.obtevan.gifstory.transport.request.photo.DeleteMyPhotoRequest;
import by.obtevan.gifstory.transport.request.photo.SharePhotoUrlRequest;
import by.obtevan.gifstory.transport.request.user.FollowRequest;
import by.obtevan.gifstory.transport.request.user.FollowingsRequest;
import by.obtevan.gifstory.ui.MainActivity_;
import by.obtevan.gifstory.ui.ProfileActivity;
import by.obtevan.gifstory.ui.fragment.CommentsFragment;
import by.obtevan.gifstory.ui.fragment.PhotoDetailsFragment;
import by.obtevan.gifstory.utils.GifstoryUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import twitter4j.TwitterException;

public class InteractionJobsTest extends AppTestBase {

    /**
     * The second user's client, which owns the seeded photo and posts or deletes on the server
     * directly, bypassing the app.
     */
    private WebClient other;
    /**
     * User id of the seeded photo's owner, read from the uploaded photo.
     */
    private long otherId;
    private long photoId;
    /**
     * The app's local store, checked alongside the server to prove that both sides change
     * together.
     */
    private Storage storage;

    @Before
    public void seedOtherUsersPhoto() throws Exception {
        signInAsGuest();
        storage = AppService.getStorage(app);
        other = newSignedInClient();
        // Four frames matches the frame count that saveOwnGifToGallery reads back from its own
        // upload.
        Photo photo = uploadGif(other, "", 4).getPhoto();
        photoId = photo.getId();
        otherId = photo.getUserId();
    }

    /** The like toggle likes and unlikes; the stored photo and the user's likes keep in step. */
    @Test
    public void likeAndUnlike() throws Exception {
        Activity details = openPhoto(photoId);
        click(details, R.id.likeButton);
        // The stored flag changes before the request completes. Waiting for the request afterwards
        // ensures the server's like list is final before it is read.
        waitFor("the like", () -> storedPhoto().isLikedByCurrentUser());
        waitForRequests(LikeDislikeRequest.class);
        assertEquals(1, server.likes().size());
        assertEquals(Arrays.asList(me().getNickName()), storedPhoto().getLikerNicknames());
        // Both likes and unlikes must move the count on the session user and on the stored user
        // together.
        assertLikesCount(1);

        click(details, R.id.likeButton);
        waitFor("the unlike", () -> !storedPhoto().isLikedByCurrentUser());
        waitForRequests(LikeDislikeRequest.class);
        assertTrue(server.likes().isEmpty());
        assertTrue(storedPhoto().getLikerNicknames().isEmpty());
        assertLikesCount(0);
    }

    /** A like the server refuses changes neither the stored photo nor the user's likes. */
    @Test
    public void refusedLikeChangesNothingStored() throws Exception {
        Activity details = openPhoto(photoId);
        // Deleting the photo on the server while the details screen stays open makes the next like
        // request fail.
        other.deleteMyPhoto(photoId);
        click(details, R.id.likeButton);
        waitForRequests(LikeDislikeRequest.class);
        // Once the failed request has finished, the stored photo must be left not liked and the
        // likes count left at zero.
        assertFalse(storedPhoto().isLikedByCurrentUser());
        assertLikesCount(0);
    }

    /** A photo with seven comments offers to view all seven; the comment button opens them. */
    @Test
    public void seeComments() throws Exception {
        // More comments than a preview shows, so the view-all link must appear, carrying the total
        // count.
        for (int i = 1; i <= 7; i++) {
            other.postComment(photoId, "comment " + i);
        }
        Activity details = openPhoto(photoId);
        assertTrue(details.findViewById(R.id.viewAllCommentsTextView).isShown());
        assertEquals(app.getString(R.string.photo_view_all_comments, 7), text(details, R.id.viewAllCommentsTextView));
        Activity comments = openComments(details, 7);
        // Rows are ordered oldest first.
        assertEquals("comment 1", commentText(comments, 0));
        assertEquals("comment 2", commentText(comments, 1));
        // Opening the comments screen has stored all seven comments locally.
        assertEquals(7, storage.getPhotoComments(photoId).size());
    }

    /** Comments read from storage as the screen closes are not bound to it once it has gone. */
    @Test
    public void commentsReadAfterTheScreenIsGoneAreDropped() throws Exception {
        other.postComment(photoId, "first");
        // Loads the comment into storage first, so that the fragment has something to read while
        // it is being closed.
        AppService.getMessenger(app).reloadComments(photoId);
        waitForRequests(CommentsRequest.class);
        CommentsFragment.startInActivity(startMain(), photoId, otherId, false);
        closeBeforeReadsArePosted(AppTestBase::startNextActivity);
        // The test passes only if the generated fragment logged nothing, meaning the late read was
        // ignored rather than bound to the gone screen.
        assertTrue(ShadowLog.getLogsForTag("CommentsFragment_").isEmpty());
    }

    /**
     * "@" and the start of a followed user's nickname offer that user, whose choice completes the nickname; the
     * comment is posted and kept on the stored photo.
     */
    @Test
    public void commentWithMentionSuggestion() throws Exception {
        AppService.getWebClient(app).follow(otherId);
        // Reloading the session user brings its followings count to 1, which the wait below
        // depends on.
        AppService.getMessenger(app).loadUser(me().getId(), true);
        waitFor("my followings", () -> me().getFollowingsCount() == 1);
        // Index 1 is the other user, signed up after the guest in setup.
        String nickname = server.users().get(1).nickname;
        Activity comments = openComments(openPhoto(photoId), 0);
        waitForRequests(FollowingsRequest.class);
        AutoCompleteTextView edit = (AutoCompleteTextView) comments.findViewById(R.id.commentEditText);
        edit.requestFocus();
        // "@" followed by the first three letters of the nickname should filter the followings
        // down to that one user.
        edit.append("nice @" + nickname.substring(0, 3));
        waitFor("the suggestion", () -> edit.getAdapter().getCount() == 1);
        assertEquals(nickname, edit.getAdapter().getItem(0).toString());

        edit.showDropDown();
        idleMainLooper();
        // A completion at position 0 picks the first suggestion. The nickname is then completed
        // with a trailing space, ready for more text.
        edit.onCommitCompletion(new CompletionInfo(0, 0, null));
        assertEquals("nice @" + nickname + " ", edit.getText().toString());
        String body = "nice @" + nickname + " hi";
        edit.append("hi");
        click(comments, R.id.sendButton);
        // The singular title with count 1 shows that the comment has been added to the list.
        waitFor("the posted comment", () -> app.getString(R.string.comments_title_1, 1).equals(text(comments, R.id.actionBarTitle)));
        Data.Comment posted = server.comments().get(0);
        assertEquals(body, posted.body);
        // The server receives the mentioned user's id, not only the text.
        assertEquals(otherId, posted.mentions.get(0).userId);
        assertEquals(body, commentText(comments, 0));
        // The input is cleared after sending, and the stored photo's preview gains the comment
        // under the session user's nickname.
        assertEquals("", edit.getText().toString());
        TinyComment stored = storedPhoto().getCommentList().get(0);
        assertEquals(body, stored.getBody());
        assertEquals(me().getNickName(), stored.getAuthor());
    }

    /** A long press on a comment offers a reply, which starts the text with its author's nickname. */
    @Test
    public void replyToComment() throws Exception {
        other.postComment(photoId, "first");
        Activity comments = openComments(openPhoto(photoId), 1);
        // openCommentOptions long-presses the row's avatar and returns the row with its back view
        // shown.
        openCommentOptions(comments, 0).findViewById(R.id.replyButton).performClick();
        idleMainLooper();
        assertEquals("@" + server.users().get(1).nickname + " ", text(comments, R.id.commentEditText));
        // Choosing reply hides the options again.
        assertEquals(View.GONE, commentRow(comments, 0).findViewById(R.id.backView).getVisibility());
    }

    /** An own comment offers delete, another's offers report; both leave the list, only the own one the server. */
    @Test
    public void deleteOwnCommentAndReportAnothers() throws Exception {
        // Theirs is posted first, so theirs is row 0 and mine is row 1.
        other.postComment(photoId, "theirs");
        AppService.getWebClient(app).postComment(photoId, "mine");
        Activity comments = openComments(openPhoto(photoId), 2);
        View mine = openCommentOptions(comments, 1);
        // Own comments never offer report.
        assertEquals(View.GONE, mine.findViewById(R.id.claimButton).getVisibility());
        mine.findViewById(R.id.removeButton).performClick();
        waitForRequests(DeleteCommentRequest.class);
        // Deleting removes the comment from the server and from storage.
        assertEquals(1, server.comments().size());
        assertEquals(1, storage.getPhotoComments(photoId).size());
        assertEquals("theirs", commentText(comments, 0));

        View theirs = openCommentOptions(comments, 0);
        assertEquals(View.GONE, theirs.findViewById(R.id.removeButton).getVisibility());
        theirs.findViewById(R.id.claimButton).performClick();
        // Reporting goes out as the same request class as deleting. The server keeps the comment
        // and records the reporter, while storage drops it.
        waitForRequests(DeleteCommentRequest.class);
        assertEquals(Collections.singleton(me().getId()), server.comments().get(0).reportedBy);
        assertTrue(storage.getPhotoComments(photoId).isEmpty());
        waitFor("the emptied list", () -> app.getString(R.string.comments_title, 0).equals(text(comments, R.id.actionBarTitle)));
    }

    /** Another's photo offers report, share and copy, no save even when downloaded; reporting closes the photo. */
    @Test
    public void reportAnothersPhoto() throws Exception {
        Activity details = openPhoto(photoId);
        // Downloading first shows that another's photo never offers save, even when its file is
        // present.
        download(storedPhoto().getPhotoUrl());
        AlertDialog options = openOptions(details);
        assertEquals(strings(R.string.photo_more_dialog_option_report, R.string.photo_more_dialog_option_share,
                R.string.photo_more_dialog_options_copy_url), labels(options));
        choose(options, 0);
        waitForRequests(DeleteMyPhotoRequest.class);
        // The report is sent as the photo-deleting request class. The server keeps the photo and
        // records who reported it.
        assertEquals(Collections.singleton(me().getId()), server.photos().get(0).reportedBy);
        assertTrue(details.isFinishing());
    }

    /** An own photo offers delete in place of report, and no save before it is downloaded; deleting removes it. */
    @Test
    public void deleteOwnPhoto() throws Exception {
        // Uploaded by the session user but not downloaded, so the dialog lists only three options,
        // with delete first.
        long mine = uploadGif(AppService.getWebClient(app), "", 4).getPhoto().getId();
        Activity details = openPhoto(mine);
        AlertDialog options = openOptions(details);
        assertEquals(strings(R.string.photo_more_dialog_option_report_for_me, R.string.photo_more_dialog_option_share,
                R.string.photo_more_dialog_options_copy_url), labels(options));
        choose(options, 0);
        waitForRequests(DeleteMyPhotoRequest.class);
        // Only the other user's seeded photo remains.
        assertEquals(1, server.photos().size());
        assertEquals(photoId, server.photos().get(0).id);
        assertTrue(details.isFinishing());
    }

    /** Copying the link puts the photo's share URL on the clipboard. */
    @Test
    public void copyLink() throws Exception {
        // Option 2 is copy link. The server holds a single photo, so its share URL is the expected
        // clip.
        choose(openOptions(openPhoto(photoId)), 2);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(server.photos().get(0).shotUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** An own downloaded photo offers saving; its frames are encoded into a GIF in the gallery, which is scanned. */
    @Test
    public void saveOwnGifToGallery() throws Exception {
        Photo mine = uploadGif(AppService.getWebClient(app), "", 4).getPhoto();
        download(mine.getPhotoUrl());
        AlertDialog options = openOptions(openPhoto(mine.getId()));
        // The fourth option exists only because the photo is both the session user's own and
        // downloaded.
        assertEquals(app.getString(R.string.photo_more_dialog_option_save_gif), labels(options).get(3));
        choose(options, 3);
        // The gallery file is named by photo id, so the test knows where the save will write.
        File saved = GifstoryUtils.newGalleryGifFile(mine.getId());
        waitFor("the saved GIF", saved::exists);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream input = ImageIO.createImageInputStream(saved)) {
            reader.setInput(input);
            // getNumImages(true) scans the whole GIF, so the count is the real number of frames, 4
            // as uploaded.
            assertEquals(4, reader.getNumImages(true));
            assertEquals(GifEngine.FRAME_SIZE, reader.getWidth(0));
        }
        // The media scan shows up as a broadcast whose data URI is the saved file.
        waitFor("the media scan", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                intent -> Uri.fromFile(saved).equals(intent.getData())));
    }

    /** Sharing needs a ticked network; with e-mail ticked the mail app gets the link and caption, and the screen closes. */
    @Test
    public void sharePhotoByEmail() throws Exception {
        Activity share = openShare();
        // With no network ticked, uploading leaves the share screen open.
        click(share, R.id.menuUpload);
        assertFalse(share.isFinishing());
        ((EditText) share.findViewById(R.id.captionEditText)).setText("look");
        click(share, R.id.emailCheckBox);
        click(share, R.id.menuUpload);
        assertTrue(share.isFinishing());
        waitFor("the mail app", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app.getString(R.string.social_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is the share URL, a space and then the caption.
        assertEquals(server.photos().get(0).shotUrl + " look", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** With a Twitter account linked the share reaches twitter4j, whose failure here (no network) is caught and logged. */
    @Test
    public void sharePhotoToTwitterReachesTwitter4j() throws Exception {
        // Stores placeholder credentials so that the Twitter checkbox counts as linked.
        new TwitterHelper(app).saveAuthenticationCredentials("token", "secret");
        Activity share = openShare();
        click(share, R.id.twitterCheckBox);
        click(share, R.id.menuUpload);
        waitForRequests(SharePhotoUrlRequest.class);
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("gifstory").stream()
                .filter(item -> item.throwable instanceof SocialException).findFirst().get();
        assertTrue(error.throwable.getCause() instanceof TwitterException);
    }

    /** The follow toggle on another user's profile follows and unfollows. */
    @Test
    public void followAndUnfollow() throws Exception {
        ProfileActivity.start(startMain(), otherId);
        Activity profile = startNextActivity();
        String nickname = server.users().get(1).nickname;
        waitFor("the profile", () -> text(profile, R.id.nicknameTextView).contains(nickname));
        click(profile, R.id.followButton);
        waitFor("the follow", () -> storage.getUser(otherId).get().isFollowed());
        // The server records the follow with the session user as follower and the other user as
        // followed.
        assertEquals(me().getId(), server.follows().get(0).follower);
        assertEquals(otherId, server.follows().get(0).following);

        click(profile, R.id.followButton);
        waitFor("the unfollow", () -> !storage.getUser(otherId).get().isFollowed());
        assertTrue(server.follows().isEmpty());
    }

    /** SKIP_IF_RUNNING drops a second request of a class while one runs; ALWAYS_NEW ones (follow) all go out. */
    @Test
    public void secondRequestOfARunningClassIsDroppedUnlessAlwaysNew() throws Exception {
        // Creates a third user, giving the second follow a distinct target.
        newSignedInClient();
        long thirdId = server.users().get(2).id;
        Messenger messenger = AppService.getMessenger(app);
        messenger.postComment(photoId, "first");
        // Both comment posts are queued before either can finish, so the second arrives while the
        // first is still running.
        messenger.postComment(photoId, "second");
        messenger.follow(otherId);
        messenger.follow(thirdId);
        waitForRequests(PostCommentRequest.class, FollowRequest.class);
        // Only the first comment reaches the server, while both follows do.
        assertEquals(1, server.comments().size());
        assertEquals("first", server.comments().get(0).body);
        assertEquals(2, server.follows().size());
    }

    /** A comment that fails to post is taken back off the stored photo. */
    @Test
    public void failedCommentIsRolledBack() throws Exception {
        other.postComment(photoId, "first");
        Activity comments = openComments(openPhoto(photoId), 1);
        // Snapshot taken after the one existing comment is loaded. The comments are compared by
        // body text.
        List<TinyComment> before = storedPhoto().getCommentList();
        // The photo is deleted on the server, so posting "second" fails.
        other.deleteMyPhoto(photoId);
        ((EditText) comments.findViewById(R.id.commentEditText)).setText("second");
        click(comments, R.id.sendButton);
        waitForRequests(PostCommentRequest.class);
        assertEquals(bodies(before), bodies(storedPhoto().getCommentList()));
    }

    private Activity startMain() {
        // Started first as the context from which the other screens are launched.
        return startActivity(MainActivity_.class, new Intent(app, MainActivity_.class));
    }

    private Activity openPhoto(long id) throws Exception {
        PhotoDetailsFragment.startInActivity(startMain(), id);
        Activity details = startNextActivity();
        // A filled author label and an enabled comment button signal that the photo has loaded.
        waitFor("the photo", () -> !text(details, R.id.authorTextView).isEmpty() && details.findViewById(R.id.commentButton).isEnabled());
        return details;
    }

    private Activity openComments(Activity details, int count) throws Exception {
        click(details, R.id.commentButton);
        Activity comments = startNextActivity();
        // Exactly 1 uses the singular title and any other count the plural, so 7 expects
        // comments_title formatted with 7.
        String title = app.getString(count == 1 ? R.string.comments_title_1 : R.string.comments_title, count);
        waitFor("the comments", () -> title.equals(text(comments, R.id.actionBarTitle)));
        return comments;
    }

    private static View openCommentOptions(Activity comments, int position) {
        commentRow(comments, position).findViewById(R.id.avatarImageView).performLongClick();
        idleMainLooper();
        // The row is looked up again after the looper idles, since the list may have rebound its
        // views.
        View row = commentRow(comments, position);
        assertEquals(View.VISIBLE, row.findViewById(R.id.backView).getVisibility());
        return row;
    }

    private static AlertDialog openOptions(Activity details) {
        click(details, R.id.moreButton);
        // The options dialog is the most recent dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> labels(AlertDialog options) {
        List<String> labels = new ArrayList<String>();
        // Reads the labels through the dialog's list adapter, so they come back in the order the
        // options are offered.
        for (int i = 0; i < options.getListView().getCount(); i++) {
            labels.add(options.getListView().getItemAtPosition(i).toString());
        }
        return labels;
    }

    private List<String> strings(int... ids) {
        List<String> strings = new ArrayList<String>();
        for (int id : ids) {
            strings.add(app.getString(id));
        }
        return strings;
    }

    private static void choose(AlertDialog options, int position) {
        ListView list = options.getListView();
        // getChildAt(position) assumes the list is not scrolled, with every option present as a
        // child.
        list.performItemClick(list.getChildAt(position), position, position);
        idleMainLooper();
    }

    private Activity openShare() throws Exception {
        // Option 1 is share, which starts the share screen.
        choose(openOptions(openPhoto(photoId)), 1);
        return startNextActivity();
    }

    private void download(String url) throws Exception {
        Downloader downloader = AppService.getDownloader(app);
        downloader.submit(url);
        waitFor("the download", () -> downloader.isDownloaded(url));
    }

    private static List<String> bodies(List<TinyComment> comments) {
        List<String> bodies = new ArrayList<String>();
        for (TinyComment comment : comments) {
            bodies.add(comment.getBody());
        }
        return bodies;
    }

    private static View commentRow(Activity comments, int position) {
        ListView list = (ListView) comments.findViewById(R.id.commentsListView);
        // Child views are indexed from the first visible row. A row scrolled out of view yields
        // null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String commentText(Activity comments, int position) {
        return ((TextView) commentRow(comments, position).findViewById(R.id.commentTextView)).getText().toString();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private Photo storedPhoto() {
        return storage.getPhotoById(photoId).get();
    }

    private User me() {
        return AppService.getSession(app).getLoggedInUser();
    }

    private void assertLikesCount(int count) {
        // The session user object and the stored copy of that user must both show the count.
        assertEquals(count, me().getLikesCount());
        assertEquals(count, storage.getUser(me().getId()).get().getLikesCount());
    }
}
