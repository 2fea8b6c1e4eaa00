/*
 * Models one entry of a user's news feed: who acted, on which photo, what kind of event and when.
 * Only type is annotated for JSON parsing; the other fields are set through setters. The photos
 * involved are kept as one JSON string of the nested Photo records. Type maps the numeric code to
 * an icon and a title resource and offers a few membership checks.
 */
package by.obtevan.gifstory.model;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.utils.Enums;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.google.api.client.util.Key;

import java.util.Date;
import java.util.List;

public class News {
    private long id;
    private long userId;
    private long photoId;
    private String photoIcon;
    /**
     * JSON array of News.Photo records, read and written through getPhotosList and setPhotosList.
     */
    private String photos;
    @Key("type")
    private int type;
    private Date date;
    private String commentText;
    private String userAvatar;
    private String userNickname;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public long getPhotoId() {
        return photoId;
    }

    public String getPhotoIcon() {
        return photoIcon;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public void setPhotoIcon(String photoIcon) {
        this.photoIcon = photoIcon;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Photo> getPhotosList() {
        return GifstoryUtils.listFromJson(photos, Photo[].class);
    }

    public void setPhotosList(List<Photo> photosList) {
        this.photos = GifstoryUtils.toJson(photosList);
    }

    /**
     * Minimal photo record inside a news entry: id and icon only, filled from the photo_id and
     * icon keys. It is separate from the model Photo class.
     */
    public static final class Photo {
        @Key("photo_id")
        long id;
        @Key("icon")
        String icon;


        public long getId() {
            return id;
        }

        public String getIcon() {
            return icon;
        }
    }

    /**
     * Each constant pairs a server code with drawable and string resources. Codes 2 and 3 have no
     * constant, so getByCode maps them to UNDEFINED.
     */
    public enum Type {
        UNDEFINED(0, R.drawable.nil, R.string.news_type_undefined),
        LIKE(1, R.drawable.ic_timeline_like, R.string.news_type_like),
        FOLLOWING(4, R.drawable.ic_timeline_following, R.string.news_type_following),
        LIKES(5, R.drawable.ic_timeline_like, R.string.news_type_many_likes),
        MENTION(6, R.drawable.ic_timeline_comment, R.string.news_type_mention),
        /**
         * Shares the icon and title of LIKE but keeps its own code, so the two stay distinct when
         * compared.
         */
        LIKE_MY_PHOTO(7, R.drawable.ic_timeline_like, R.string.news_type_like),
        COMMENT(8, R.drawable.ic_timeline_comment, R.string.news_type_comment);

        public final int code;
        public final int iconId;
        public final int titleId;

        Type(int code, int iconId, int titleId) {
            this.code = code;
            this.iconId = iconId;
            this.titleId = titleId;
        }

        /**
         * Scans every constant with no early exit, so the last match wins and any unknown code
         * falls back to UNDEFINED. For example, 7 gives LIKE_MY_PHOTO and 3 gives UNDEFINED.
         */
        public static Type getByCode(int code) {
            Type result = UNDEFINED;
            for (Type type : values()) {
                if (type.code == code) {
                    result = type;
                }
            }
            return result;
        }

        /**
         * Passes this constant and the given set to Enums.equalsAny, which decides whether any of
         * them match.
         */
        public boolean equalsAny(Type... types) {
            return Enums.equalsAny(this, types);
        }

        public boolean isFollowing() {
            return FOLLOWING.equals(this);
        }

        public boolean isUndefined() {
            return UNDEFINED.equals(this);
        }

        public boolean isLikes() {
            return LIKES.equals(this);
        }

    }
}
