/*
 * Links a user id to a photo id under a local row id. The two-argument constructor takes the user
 * first, then the photo, and leaves the id 0.
 */
package by.obtevan.gifstory.model;

/**
 * One photo of a user's own list, stored in the UserPhoto table.
 */
public class UserPhoto {
    private long id;
    private long userId;
    private long photoId;

    public UserPhoto() {
    }

    public UserPhoto(long userId, long photoId) {
        this.userId = userId;
        this.photoId = photoId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }
}
