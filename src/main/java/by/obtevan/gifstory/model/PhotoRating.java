/*
 * Row holder pairing a photo id with its place in a list; the two-argument constructor leaves the
 * row id 0.
 */
package by.obtevan.gifstory.model;

/**
 * The position of a photo in the top list, stored in the PhotoRating table.
 */
public class PhotoRating {
    private long id;
    private long photoId;
    /**
     * The photo's place in the list.
     */
    private int position;

    public PhotoRating() {
    }

    public PhotoRating(long photoId, int position) {
        this.photoId = photoId;
        this.position = position;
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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
