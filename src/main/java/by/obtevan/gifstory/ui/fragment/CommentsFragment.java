/*
 * Shows the comments of one photo, with paging and pull-to-refresh, and lets the user post, delete
 * and reply to comments and autocomplete @nicknames from the people they follow. Network work goes
 * through getMessenger(), and results come back through onRequestSuccess and onRequestFinish.
 * Those handlers reread storage on a background thread and hand the list to bind on the UI thread.
 * Paging uses the number of comments already shown as the offset. Option panels are tracked by
 * list position in CommentAdapter and are cleared whenever its list is replaced, because stored
 * positions would otherwise point at other comments.
 */
package by.obtevan.gifstory.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.Comment;
import by.obtevan.gifstory.model.LinkedUser;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.request.DeleteCommentRequest;
import by.obtevan.gifstory.transport.request.PostCommentRequest;
import by.obtevan.gifstory.transport.request.photo.CommentsRequest;
import by.obtevan.gifstory.transport.request.user.FollowingsRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.support.OnAvatarClickListener;
import by.obtevan.gifstory.ui.view.TimeTextView;
import by.obtevan.gifstory.utils.GifstoryUtils;
import by.obtevan.gifstory.utils.ImageHelper;
import by.obtevan.gifstory.utils.UriUtils;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.ui.list.MutableListAdapter;
import com.danikula.android.garden.ui.list.ProgressedMutableListAdapter;
import com.danikula.android.garden.ui.list.ViewHolder;
import com.danikula.android.garden.utils.Bundles;
import com.danikula.android.garden.utils.UiUtils;
import com.google.api.client.util.Lists;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

@EFragment(R.layout.fragment_comments)
public class CommentsFragment extends MessengerFragment implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, PullToRefreshAttacher.OnRefreshListener,
        ProgressedMutableListAdapter.OnProgressShownListener {

    /**
     * Comments requested per page; bind also uses it to decide whether the shown list ends on a
     * full page.
     */
    private static final int PAGE_SIZE = 20;
    private static final String ARG_PHOTO_ID = "photoId";
    private static final String ARG_AUTHOR_ID = "authorId";
    private static final String ARG_SHOW_KEYBOARD = "showKeyboard";
    // unfinished @mention right before the cursor
    private static final Pattern UNCOMPLETED_NICKNAME_PATTERN = Pattern.compile(".*@(\\w+)$");

    @ViewById(R.id.avatarImageView)
    ImageView avatarImageView;
    @ViewById(R.id.commentsListView)
    ListView commentsListView;
    @ViewById(R.id.sendButton)
    View sendButton;
    @ViewById(R.id.commentEditText)
    AutoCompleteTextView commentEditText;

    /**
     * Filled from the arguments bundle under the same keys that startInActivity writes.
     */
    @FragmentArg(ARG_PHOTO_ID)
    long photoId;
    @FragmentArg(ARG_AUTHOR_ID)
    long authorId;
    @FragmentArg(ARG_SHOW_KEYBOARD)
    boolean forceShowKeyboard;

    private CommentAdapter adapter;
    private Storage storage;
    private UsersAdapter usersAdapter;
    /**
     * Autocomplete source; it is replaced with a new list on each reload rather than changed in
     * place.
     */
    private List<Following> users = Lists.newArrayList();


    public static void startInActivity(Context context, long photoId, long authorId, boolean showKeyBoard) {
        // The keys match the @FragmentArg fields, which is how the hosted CommentsFragment_
        // receives these values.
        Bundle arguments = Bundles.newLongValueBundle(ARG_PHOTO_ID, photoId);
        arguments.putLong(ARG_AUTHOR_ID, authorId);
        arguments.putBoolean(ARG_SHOW_KEYBOARD, showKeyBoard);
        BaseActivity.start(context, CommentsFragment_.class, arguments);
    }

    public static void startInActivity(Fragment fragment, long photoId, long authorId, boolean showKeyBoard) {
        startInActivity(fragment.getActivity(), photoId, authorId, showKeyBoard);
    }

    @AfterViews
    void onInjected() {
        // storage is set before bindOrLoad reads it, and setupUi runs first because bind needs the
        // adapter it creates.
        storage = AppService.getStorage(this);
        setupUi();
        bindOrLoad();
    }

    private void setupUi() {
        setUpActionBar(R.string.comments_title_empty);

        User loggedInUser = AppService.getSession(this).getLoggedInUser();
        ImageHelper.loadUserAvatar(loggedInUser.getAvatar(), avatarImageView);

        usersAdapter = new UsersAdapter(getActivity());
        commentEditText.setAdapter(usersAdapter);
        commentEditText.setOnItemClickListener(this);
        // With a threshold of 1, the dropdown filters after a single typed character.
        commentEditText.setThreshold(1);

        adapter = new CommentAdapter(getActivity());
        adapter.setOnLoadingProgressShownListener(this);
        commentsListView.setAdapter(adapter);
        commentsListView.setOnItemLongClickListener(this);
        // An empty footer view is added below the last comment.
        commentsListView.addFooterView(new View(getActivity()));

        // A pull-to-refresh gesture on the list calls onRefreshStarted.
        addRefreshableView(commentsListView, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only when the fragment was opened with the show-keyboard argument is the soft keyboard
        // forced visible.
        if (forceShowKeyboard) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UiUtils.hideKeyboard(getActivity(), commentEditText);
    }

    @Background
    void bindOrLoad() {
        List<Comment> comments = storage.getPhotoComments(photoId);
        // Cached comments are shown without a network call; an empty cache starts a fresh load
        // from offset 0 instead.
        if (comments.isEmpty()) {
            load(false);
        } else {
            bind(comments);
        }
        loadFollowingsIfNeeded();
    }

    private void loadFollowingsIfNeeded() {
        User loggedInUser = AppService.getSession(this).getLoggedInUser();
        int followingsCount = loggedInUser.getFollowingsCount();
        List<LinkedUser> followings = storage.getFollowings(loggedInUser.getId());
        users = GifstoryUtils.convert(followings, new LinkedUserToFollowingConverter());
        // A mismatch between the stored followings and the user's followings count triggers a
        // request; its result arrives in onRequestSuccess as a FollowingsRequest.
        if (followings.size() != followingsCount) {
            getMessenger().loadFollowings(loggedInUser.getId(), followingsCount, 0);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        load(false);
    }

    @Override
    public void onListViewProgressShown(ListAdapter adapter, boolean isLastPage, boolean isAdapterEmpty) {
        // Called when the adapter shows its loading row at the end, so the next page is requested.
        load(true);
    }

    private void load(boolean loadMore) {
        if (!loadMore) {
            setRefreshing(true);
        }

        // Example: with 40 comments shown, loading more asks for 20 comments from offset 40; a
        // refresh always starts at 0.
        int offset = loadMore ? adapter.getObjects().size() : 0;
        getMessenger().loadComments(photoId, PAGE_SIZE, offset);
    }

    @Background
    void readAndBind() {
        List<Comment> comments = storage.getPhotoComments(photoId);
        bind(comments);
    }

    @UiThread
    void bind(List<Comment> comments) {
        // Runs on the UI thread and does nothing once the activity has gone or is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            int titleId = comments.size() == 1 ? R.string.comments_title_1 : R.string.comments_title;
            String activityTitle = getString(titleId, comments.size());
            setUpActionBar(activityTitle);
            // True only for a non-zero multiple of 20: 40 gives true, while 35 or 0 give false.
            boolean isFullPage = comments.size() >= PAGE_SIZE && comments.size() % PAGE_SIZE == 0;
            adapter.setObjects(comments, isFullPage);
        }
    }

    @Override
    protected void onRequestFinish(Request request) {
        if (request.isSame(CommentsRequest.class)) {
            // Runs on success or failure, so the refresh indicator always stops once a comments
            // request ends.
            setRefreshing(false);
        } else if (request.isSame(DeleteCommentRequest.class)) {
            // Rereads storage after a delete, which replaces the list that was already shortened
            // locally when the delete was sent.
            readAndBind();
        }
    }

    @Override
    protected void onRequestSuccess(Request request, Object result) {
        if (request.isSame(CommentsRequest.class)) {
            // The request writes into storage, so the list is refreshed from there rather than
            // from the result.
            readAndBind();
        } else if (request.isSame(DeleteCommentRequest.class)) {
            Dialogs.showCrouton(this, R.string.comments_is_deleted);
        } else if (request.isSame(PostCommentRequest.class)) {
            setRefreshing(false);
        } else if (request.isSame(FollowingsRequest.class)) {
            retrieveFollowingsFromStorage();
        }
    }

    private void retrieveFollowingsFromStorage() {
        User loggedInUser = AppService.getSession(this).getLoggedInUser();
        List<LinkedUser> followings = storage.getFollowings(loggedInUser.getId());
        users = GifstoryUtils.convert(followings, new LinkedUserToFollowingConverter());
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        UiUtils.hideKeyboard(getActivity(), commentEditText);
        getActivity().finish();
    }

    @Click(R.id.sendButton)
    void onSendCommentButtonClick() {
        String comment = commentEditText.getText().toString().trim();
        // Text that is empty or only whitespace after trimming is not sent; the field is cleared
        // before the request goes out.
        if (!TextUtils.isEmpty(comment)) {
            commentEditText.setText("");
            getMessenger().postComment(photoId, comment);
            UiUtils.hideKeyboard(getActivity(), commentEditText);
        }
    }

    private void claimComment(Comment comment, int position) {
        // The panel is closed before removal because closeOptions checks position against the
        // count, which shrinks once the item is gone.
        adapter.closeOptions(position);
        adapter.remove(position);
        // The comment leaves the list at once, before the server answers; onRequestFinish later
        // rereads storage.
        getMessenger().deleteComment(comment.getId(), photoId);
    }

    private void removeComment(Comment comment, int position) {
        adapter.closeOptions(position);
        adapter.remove(position);
        getMessenger().deleteComment(comment.getId(), photoId);
    }

    private void replyOnComment(Comment comment, int position) {
        adapter.closeOptions(position);
        // Clearing first and then appending "@nickname " leaves the cursor after the space, ready
        // for the reply text.
        commentEditText.setText("");
        String text = String.format("@%s ", comment.getAuthorNickName());
        commentEditText.append(text);
        GifstoryUtils.openKeyboard(commentEditText);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int headersCount = commentsListView.getHeaderViewsCount();
        // ListView positions include header rows, so the header count is subtracted to get the
        // adapter position.
        adapter.showOptions(position - headersCount);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Matcher matcher = getCommentNicknameMatcher();
        // Runs when a suggestion is picked, and only while the text before the cursor still ends
        // in an unfinished mention.
        if (matcher.matches()) {
            Editable editableComment = commentEditText.getEditableText();
            String commentBeforeCursor = getTextBeforeCursor();
            int lastAtIndex = commentBeforeCursor.lastIndexOf('@');
            Following following = (Following) commentEditText.getAdapter().getItem(position);
            String nickname = following.nickname;
            String nicknameWithWhiteSpace = nickname + " ";
            // Example: with "hey @an" before the cursor, lastAtIndex is 4, so characters 5 to 7
            // become "anna ", giving "hey @anna "; text after the cursor is kept.
            editableComment.replace(lastAtIndex + 1, commentBeforeCursor.length(), nicknameWithWhiteSpace, 0, nicknameWithWhiteSpace.length());
        }
    }

    private Matcher getCommentNicknameMatcher() {
        String textBeforeCursor = getTextBeforeCursor();
        return UNCOMPLETED_NICKNAME_PATTERN.matcher(textBeforeCursor);
    }

    private String getTextBeforeCursor() {
        String comment = commentEditText.getText().toString();
        int cursorPosition = commentEditText.getSelectionStart();
        // Only the text up to the cursor counts, so a mention is completed where the user is
        // typing, not at the end of the comment.
        return comment.substring(0, cursorPosition);
    }


    /**
     * Maps the full name to name and the nickname to nickname.
     */
    private static final class LinkedUserToFollowingConverter implements Function<LinkedUser, Following> {
        @Override
        public Following apply(LinkedUser linkedUser) {
            return new Following(linkedUser.getFullName(), linkedUser.getNickName());
        }
    }

    private static final class Following {
        private String name;
        private String nickname;

        private Following(String name, String nickname) {
            this.name = name;
            this.nickname = nickname;
        }

        @Override
        public String toString() {
            // The nickname alone stands for the whole entry as text.
            return nickname;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Following following = (Following) o;

            // Two entries are equal when both name and nickname match, with nulls treated as equal
            // to each other; publishResults relies on this when it compares lists.
            if (name != null ? !name.equals(following.name) : following.name != null) return false;
            if (nickname != null ? !nickname.equals(following.nickname) : following.nickname != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
            return result;
        }
    }

    private final class UsersAdapter extends MutableListAdapter<Following> implements Filterable {

        public UsersAdapter(Context context) {
            // Rows use row_user and show the nickname and name of each entry.
            super(context, R.layout.row_user, new int[]{R.id.nicknameTextView, R.id.nameTextView});
        }

        @Override
        protected void bind(ViewHolder viewHolder, Following following, int position) {
            viewHolder.setText(R.id.nicknameTextView, following.nickname);
            viewHolder.setText(R.id.nameTextView, following.name);
        }

        @Override
        public Filter getFilter() {
            // A new filter is created on every call.
            return new UserFilter();
        }
    }

    private class UserFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Starts as an empty list so publishResults never receives null, even when nothing
            // matches.
            filterResults.values = Lists.newArrayList();

            // The constraint argument is ignored; the filter reads the text before the cursor
            // itself, so only an unfinished mention yields suggestions.
            Matcher matcher = getCommentNicknameMatcher();
            if (matcher.matches()) {
                String nickname = matcher.group(1);
                Iterable<Following> foundFollowingsIterable = Iterables.filter(users, new NicknamePredicate(nickname));
                List<Following> foundUsers = Lists.newArrayList(foundFollowingsIterable);
                filterResults.values = foundUsers;
                filterResults.count = foundUsers.size();
            }
            return filterResults;
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The autocomplete view puts this text in place of the comment before onItemClick
            // runs, so the comment stays as typed and onItemClick completes the nickname.
            return commentEditText.getText();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            @SuppressWarnings("unchecked") List<Following> newValues = (List<Following>) results.values;
            boolean notEquals = !usersAdapter.getObjects().equals(newValues);
            // The adapter is reset only when the result differs, which avoids refreshing the
            // dropdown for the same list.
            if (notEquals) {
                usersAdapter.setObjects(newValues);
            }
        }
    }

    private static final class NicknamePredicate implements Predicate<Following> {
        private String searchKey;

        private NicknamePredicate(String searchKey) {
            // The key is lowercased once here, so each apply call only lowercases the nickname.
            this.searchKey = searchKey.toLowerCase();
        }

        @Override
        public boolean apply(Following user) {
            // Case-insensitive prefix match, so key "An" matches "anna" and "Andy"; entries with
            // an empty or null nickname never match.
            return !TextUtils.isEmpty(user.nickname) && user.nickname.toLowerCase().startsWith(searchKey);
        }
    }

    private class CommentAdapter extends ProgressedMutableListAdapter<Comment> implements View.OnClickListener {

        /**
         * Adapter positions whose option panel is open; several panels can be open at once.
         */
        private Set<Integer> optionPositions = Sets.newHashSet();
        private long myId;

        public CommentAdapter(Context context) {
            super(context, R.layout.row_comment,
                    new int[]{R.id.avatarImageView, R.id.nameTextView, R.id.timeTextView,
                            R.id.commentTextView, R.id.claimButton,
                            R.id.removeButton, R.id.replyButton, R.id.backView},
                    R.layout.row_progress);
            // The logged-in user's id is read once, when the adapter is created, and decides per
            // row which of claim and remove is shown.
            myId = AppService.getSession(context).getLoggedInUser().getId();
        }

        @Override
        public void setObjects(List<Comment> objects) {
            // Any open panel is closed before new data arrives, since the stored positions refer
            // to the old list.
            closeAllOptions();
            super.setObjects(objects);
        }

        public void showOptions(int position) {
            // Throws IllegalArgumentException when position is not below getCount(); negative
            // positions are not checked.
            Preconditions.checkArgument(position < getCount());
            optionPositions.add(position);
            notifyDataSetChanged();
        }

        public void closeAllOptions() {
            optionPositions.clear();
            notifyDataSetChanged();
        }

        public void closeOptions(int position) {
            Preconditions.checkArgument(position < getCount());
            optionPositions.remove(position);
            notifyDataSetChanged();
        }

        public void remove(int position) {
            // Works on a copy, and setObjects then clears every open panel.
            List<Comment> comments = Lists.newArrayList(getObjects());
            comments.remove(position);
            setObjects(comments);
        }

        @Override
        protected void bind(ViewHolder viewHolder, Comment comment, int position) {
            ImageView avatarImageView = viewHolder.findImageView(R.id.avatarImageView);
            ImageHelper.loadUserAvatar(comment.getAuthorAvatar(), avatarImageView);
            // One listener is shared by the avatar and the name, so a long press on either opens
            // this row's options.
            View.OnLongClickListener openOptionsLongClickListener = new OpenOptionsLongClickListener(position);
            avatarImageView.setOnLongClickListener(openOptionsLongClickListener);

            TextView nameTextView = viewHolder.findTextView(R.id.nameTextView);
            nameTextView.setText(comment.getAuthorNickName());

            OnAvatarClickListener.install(comment.getAuthorId(), nameTextView, avatarImageView);
            nameTextView.setOnLongClickListener(openOptionsLongClickListener);

            TextView commentTextView = viewHolder.findTextView(R.id.commentTextView);
            commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence commentBody = UriUtils.linkifyUserMentions(comment.getUserMentionsList(), comment.getBody());
            commentTextView.setText(commentBody);

            TimeTextView timeTextView = (TimeTextView) viewHolder.findView(R.id.timeTextView);
            timeTextView.setDate(comment.getDateCreated());

            View claimButton = viewHolder.findView(R.id.claimButton);
            View removeButton = viewHolder.findView(R.id.removeButton);
            View replyButton = viewHolder.findView(R.id.replyButton);
            boolean isMyComment = myId == comment.getAuthorId();
            // claimButton and removeButton get opposite visibility from isMyComment, so only one
            // of the two shows for a row.
            UiUtils.setVisibilityGone(isMyComment, removeButton);
            UiUtils.setVisibilityGone(!isMyComment, claimButton);
            setClickListenerAndTag(position, claimButton, removeButton, replyButton);

            View optionsView = viewHolder.findView(R.id.backView);
            // The panel's visibility follows whether this position is in optionPositions, and a
            // click on the panel closes it.
            UiUtils.setVisibilityGone(optionPositions.contains(position), optionsView);
            viewHolder.findView(R.id.backView).setOnClickListener(new CloseOptionsClickListener(position));
        }

        private void setClickListenerAndTag(int position, View... buttons) {
            for (View button : buttons) {
                button.setOnClickListener(this);
                // The tag stores the row position, which onClick reads to find the comment.
                button.setTag(position);
            }
        }

        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            Comment comment = getObject(position);

            switch (v.getId()) {
                case R.id.claimButton:
                    claimComment(comment, position);
                    break;
                case R.id.removeButton:
                    removeComment(comment, position);
                    break;
                case R.id.replyButton:
                    replyOnComment(comment, position);
                    break;
                default:
                    // Only the three buttons wired in bind are expected here; any other id throws.
                    throw new IllegalArgumentException("Undefined button with id " + Integer.toHexString(v.getId()));
            }
        }

        private final class OpenOptionsLongClickListener implements View.OnLongClickListener {
            /**
             * Captured when the row is bound, so it stays correct only until the list changes and
             * the row is bound again.
             */
            private int position;

            private OpenOptionsLongClickListener(int position) {
                this.position = position;
            }

            @Override
            public boolean onLongClick(View v) {
                showOptions(position);
                return true;
            }
        }

        private final class CloseOptionsClickListener implements View.OnClickListener {
            private int position;

            private CloseOptionsClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                closeOptions(position);
            }
        }
    }
}
