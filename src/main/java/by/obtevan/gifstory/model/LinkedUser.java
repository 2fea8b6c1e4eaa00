/*
 * Holds one follow link as parsed from the server's JSON, plus two local fields: the table id and
 * the direction. google-http-client's JSON parsing fills the fields marked @Key under the quoted
 * names. id and direction carry no @Key, so the parser leaves them alone and the app sets them.
 */
package by.obtevan.gifstory.model;

import by.obtevan.gifstory.utils.GifstoryUtils;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * One side of a follow: the user "follower" follows the user "following". The id is local to the
 * LinkedUser table, and the direction tells which list of a user the row belongs to.
 */
public class LinkedUser {
    /**
     * Local row id, 0 until set.
     */
    private long id;
    @Key("following")
    private long following;
    @Key("follower")
    private long follower;
    @Key("followed")
    private boolean followedByCurrentUser;
    @Key("nickname")
    private String nickName;
    @Key("avatar")
    private String avatar;
    @Key("firstname")
    private String firstName;
    @Key("lastname")
    private String lastName;
    /**
     * Not parsed from JSON; set per list with the static setDirection.
     */
    private Direction direction;

    /**
     * Gives every element of a list the same direction; an empty list is left as it is.
     */
    public static void setDirection(List<LinkedUser> linkedUsers, Direction direction) {
        for (LinkedUser linkedUser : linkedUsers) {
            linkedUser.setDirection(direction);
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getFollowing() {
        return following;
    }

    public void setFollowing(long following) {
        this.following = following;
    }

    public long getFollower() {
        return follower;
    }

    public void setFollower(long follower) {
        this.follower = follower;
    }

    public boolean isFollowedByCurrentUser() {
        return followedByCurrentUser;
    }

    public void setFollowedByCurrentUser(boolean followedByCurrentUser) {
        this.followedByCurrentUser = followedByCurrentUser;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * Like User's full name: "first last", or whichever of the two is not empty.
     */
    public String getFullName() {
        // The format takes the first name, then the last name.
        return GifstoryUtils.joinTwoStrings(firstName, lastName, "%s %s");
    }

    public enum Direction {
        FOLLOWER, FOLLOWING
    }
}
