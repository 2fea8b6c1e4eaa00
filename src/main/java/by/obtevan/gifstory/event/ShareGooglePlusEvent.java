/*
 * Carries the comment text and url to share on Google Plus.
 */
package by.obtevan.gifstory.event;

public class ShareGooglePlusEvent {

    public final String comment;
    public final String url;

    public ShareGooglePlusEvent(String comment, String url) {
        this.comment = comment;
        this.url = url;
    }

}
