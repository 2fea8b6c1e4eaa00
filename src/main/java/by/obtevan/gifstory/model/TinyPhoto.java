/*
 * Immutable holder of a photo's id, icon and validity flag, all set once in the constructor.
 */
package by.obtevan.gifstory.model;

public class TinyPhoto {

    public final long id;
    public final String icon;
    public final boolean isValid;

    public TinyPhoto(long id, String icon, boolean isValid) {
        this.id = id;
        this.icon = icon;
        this.isValid = isValid;
    }
}
