/*
 * List adapter for linked users with a trailing progress row, where each row shows avatar,
 * nickname, full name and a follow toggle. Every list is supplied together with a direction, and
 * that direction decides whether item ids and follow callbacks use a user's follower id or
 * following id. Toggling a row's button updates that user's followed flag and calls the registered
 * FollowingListener's follow or unfollow with the chosen id.
 */
package by.obtevan.gifstory.ui.adapter;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.model.LinkedUser;
import by.obtevan.gifstory.utils.GifstoryUtils;
import by.obtevan.gifstory.utils.ImageHelper;

import com.danikula.android.garden.ui.list.ProgressedMutableListAdapter;
import com.danikula.android.garden.ui.list.ViewHolder;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

public class LinkedUsersAdapter extends ProgressedMutableListAdapter<LinkedUser> implements CompoundButton.OnCheckedChangeListener {

    private LinkedUser.Direction direction;
    private FollowingListener followingListener;

    public LinkedUsersAdapter(Context context) {
        super(context, R.layout.row_linked_user, new int[]{R.id.avatarImageView, R.id.nicknameTextView, R.id.nameTextView, R.id.followButton}, R.layout.row_progress);
    }

    public void setObjects(List<LinkedUser> users, LinkedUser.Direction direction, boolean hasNext) {
        super.setObjects(users, hasNext);
        // Stored after the superclass call, so a null direction throws NullPointerException only
        // after the list has already been replaced.
        this.direction = Preconditions.checkNotNull(direction, "Direction must not be null!");
    }

    @Override
    public void clear() {
        // Resets with an empty list and no next page, and passes FOLLOWER only to keep the
        // direction non-null.
        setObjects(Collections.<LinkedUser>emptyList(), LinkedUser.Direction.FOLLOWER, false);
    }

    @Override
    public void setObjects(List<LinkedUser> objects) {
        // Blocked so that every list arrives with a direction, which getUserIdDependsDirection
        // needs.
        throw new UnsupportedOperationException("Use method setObjects(List<LinkedUser>, LinkedUser.Direction) instead!");
    }

    public void setFollowingListener(FollowingListener followingListener) {
        this.followingListener = Preconditions.checkNotNull(followingListener, "Listener must not be null!");
    }

    @Override
    protected void bind(ViewHolder holder, LinkedUser user, int position) {
        holder.setText(R.id.nicknameTextView, user.getNickName());
        holder.setText(R.id.nameTextView, user.getFullName());
        ImageView avatarImageView = holder.findImageView(R.id.avatarImageView);
        ImageHelper.loadUserAvatar(user.getAvatar(), avatarImageView);
        ToggleButton followingButton = (ToggleButton) holder.findView(R.id.followButton);
        // The row position is kept in the tag so onCheckedChanged can tell which user the shared
        // listener fired for.
        followingButton.setTag(position);
        // This adapter is handed over as the toggle's check-change listener while the state is set
        // from the model.
        GifstoryUtils.setCheckedWithoutInvokingCallbacks(followingButton, user.isFollowedByCurrentUser(), this);
    }

    @Override
    public long getItemId(int index) {
        return getUserIdDependsDirection(index);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (followingListener != null) {
            // The position comes from the tag set in bind. Without a listener the toggle changes
            // visually but the model is left untouched.
            Integer index = (Integer) button.getTag();
            getObject(index).setFollowedByCurrentUser(checked);
            long userId = getUserIdDependsDirection(index);
            if (checked) {
                followingListener.follow(userId);
            } else {
                followingListener.unfollow(userId);
            }
        }
    }

    /**
     * For example, with direction FOLLOWER it returns user.getFollower(). Any other direction,
     * including null before setObjects was called, returns getFollowing().
     */
    private long getUserIdDependsDirection(int index) {
        boolean needsFollower = LinkedUser.Direction.FOLLOWER.equals(direction);
        LinkedUser user = getObject(index);
        return needsFollower ? user.getFollower() : user.getFollowing();
    }

    public interface FollowingListener {
        void follow(long userId);

        void unfollow(long userId);
    }
}
