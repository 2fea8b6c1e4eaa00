/*
 * Models a shared photo with its author, counts, preview links and the current user's like flag.
 * Most fields are filled from server JSON through @Key. Likers and comments have no key and are
 * kept as plain strings: likers is a comma-joined nickname list and comments is a JSON array of
 * TinyComment. The list accessors rebuild a fresh list from that string on each call, and every
 * change goes back through a setter. CreatingDateComparator orders photos newest first by parsing
 * the creation date string.
 */
package by.obtevan.gifstory.model;

import android.text.TextUtils;

import by.obtevan.gifstory.transport.response.model.Liker;
import by.obtevan.gifstory.utils.Dates;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.google.api.client.util.Key;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Photo implements Serializable {
    @Key("photoid")
    private long id;
    @Key("photo")
    private String photoUrl;
    @Key("createdate")
    private String createDateAsString;
    @Key("username")
    private String username;
    @Key("comments")
    private int commentsCount;
    @Key("likes")
    private int likesCount;
    @Key("liked")
    private boolean likedByCurrentUser;
    @Key("exists")
    private boolean valid;
    /**
     * Comma-separated liker nicknames. getLikerNicknames and setLikerNicknames turn it into a list
     * and back.
     */
    private String likers;
    /**
     * JSON array of TinyComment, converted by getCommentList and setCommentList.
     */
    private String comments;
    @Key("preview2")
    private String preview;
    @Key("shot_url")
    private String shotUrl;
    @Key("userid")
    private long userId;
    @Key("user_icon")
    private String userIcon;
    @Key("icon")
    private String icon;

    /**
     * Looks only at the stored lists. commentsCount and likesCount are not consulted.
     */
    public boolean hasCommentsOrLikes() {
        return !getCommentList().isEmpty() || !getLikerNicknames().isEmpty();
    }


    /**
     * Keeps nicknames unique. A nickname already present leaves likers as it is, and the returned
     * list is a fresh copy either way.
     */
    public List<String> addLiker(String nickname) {
        List<String> likerNicknames = getLikerNicknames();
        if (!likerNicknames.contains(nickname)) {
            likerNicknames.add(nickname);
            setLikerNicknames(likerNicknames);
        }
        return likerNicknames;
    }

    /**
     * Removes the first equal entry only, and rewrites likers even when the nickname was absent.
     */
    public List<String> removeLiker(String nickname) {
        List<String> likerNicknames = getLikerNicknames();
        likerNicknames.remove(nickname);
        setLikerNicknames(likerNicknames);
        return likerNicknames;
    }

    public List<String> getLikerNicknames() {
        // Returns a new mutable list each time. Null or empty likers gives an empty list, and
        // "ann,bob" gives [ann, bob]. A nickname must not contain a comma, because it would be
        // split on reading.
        return (TextUtils.isEmpty(likers) ? Lists.<String>newArrayList() : Lists.newArrayList(likers.split(",")));
    }


    public void setLikerList(List<Liker> likerList) {
        // Keeps only each liker's nickname, taken through the shared converter instance.
        List<String> nicknamesList = GifstoryUtils.convert(likerList, LikerToNicknameConverter.CONVERTER);
        setLikerNicknames(nicknamesList);
    }

    public void setLikerNicknames(List<String> likerNicknames) {
        // An empty list joins to "", which getLikerNicknames reads back as empty. Guava's Joiner
        // throws on a null element.
        likers = Joiner.on(',').join(likerNicknames);
    }

    public String getLikers() {
        return likers;
    }

    public void setLikers(String likers) {
        this.likers = likers;
    }

    public String getComments() {
        return comments;
    }


    public void setComments(String comments) {
        this.comments = comments;
    }

    public List<TinyComment> getCommentList() {
        return TinyComment.fromJson(comments);
    }

    public void setCommentList(List<TinyComment> commentsList) {
        this.comments = TinyComment.toJson(commentsList);
    }

    public String getUserIcon() {
        return userIcon;
    }

    public long getUserId() {
        return userId;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getCreateDateAsString() {
        return createDateAsString;
    }

    public Date getCreateDate() {
        return Dates.parseServerDate(createDateAsString);
    }

    /**
     * Takes a timestamp and stores it formatted as a server date string. getCreateDate parses that
     * string back.
     */
    public void setCreateDate(long createDate) {
        createDateAsString = Dates.formatToServerDate(createDate);
    }

    public String getUsername() {
        return username;
    }

    public String getPreview() {
        return preview;
    }

    public String getShotUrl() {
        return shotUrl;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setCreateDateAsString(String createDateAsString) {
        this.createDateAsString = createDateAsString;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setShotUrl(String shotUrl) {
        this.shotUrl = shotUrl;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isLikedByCurrentUser() {
        return likedByCurrentUser;
    }

    public void setLikedByCurrentUser(boolean likedByCurrentUser) {
        this.likedByCurrentUser = likedByCurrentUser;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return "Photo{" +
                "id=" + id +
                ", photoUrl='" + photoUrl + '\'' +
                ", createDateAsString='" + createDateAsString + '\'' +
                ", preview='" + preview + '\'' +
                ", icon='" + icon + '\'' +
                ", shotUrl='" + shotUrl + '\'' +
                ", valid=" + valid +
                '}';
    }

    /**
     * Stateless, so the single CONVERTER instance is reused for every conversion.
     */
    private static final class LikerToNicknameConverter implements Function<Liker, String> {
        private static final LikerToNicknameConverter CONVERTER = new LikerToNicknameConverter();

        @Override
        public String apply(Liker input) {
            return input.getNickname();
        }
    }

    /**
     * Compares rhs to lhs, which reverses date order so the newest photo comes first. Both dates
     * come from parsing each photo's createDateAsString on every comparison.
     */
    public static final class CreatingDateComparator implements Comparator<Photo> {
        @Override
        public int compare(Photo lhs, Photo rhs) {
            return rhs.getCreateDate().compareTo(lhs.getCreateDate());
        }
    }
}
