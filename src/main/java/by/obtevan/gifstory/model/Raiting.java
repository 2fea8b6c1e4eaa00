/*
 * Data holder with a row id, a photo id and a position, all 0 until set. It has only the default
 * constructor.
 */
package by.obtevan.gifstory.model;

/**
 * A photo's position, stored in the Raiting table.
 */
public class Raiting {
    private long id;
    private long photoId;
    private int position;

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
