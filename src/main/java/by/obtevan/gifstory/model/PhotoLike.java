/*
 * Pairs a photo id and a user id under a local row id. userid and nickname come from JSON by @Key,
 * while photoId, id and assignTo are set by the app.
 */
package by.obtevan.gifstory.model;

import com.google.api.client.util.Key;

/**
 * A like of a photo by a user, stored in the PhotoLike table. USER rows list the photos a user
 * liked; PHOTO rows list the users who liked a photo.
 */
public class PhotoLike {
    private long id;
    private long photoId;
    @Key("userid")
    private long userId;
    @Key("nickname")
    private String nickname;
    /**
     * Tells which kind of list the row belongs to.
     */
    private AssignTo assignTo;

    public PhotoLike() {
    }

    /**
     * id stays 0 and nickname and assignTo stay null until set.
     */
    public PhotoLike(long photoId, long userId) {
        this.photoId = photoId;
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public AssignTo getAssignTo() {
        return assignTo;
    }

    public void setAssignTo(AssignTo assignTo) {
        this.assignTo = assignTo;
    }

    public enum AssignTo {
        USER, PHOTO
    }
}
