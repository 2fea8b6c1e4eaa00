/*
 * Data holder pairing a feed row's local id with a photo id; the no-argument constructor leaves
 * both 0.
 */
package by.obtevan.gifstory.model;

/**
 * One photo of the feed, stored in the Feed table.
 */
public class Feed {
    private long id;
    private long photoId;

    public Feed() {
    }

    public Feed(long photoId) {
        this.photoId = photoId;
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
}
