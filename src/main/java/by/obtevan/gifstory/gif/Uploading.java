/*
 * Serializable record of one upload request: the Gif, its caption and chosen social networks, plus
 * progress and state that Uploader writes from the uploading thread and listeners read on the
 * handler thread. That is why those two fields are volatile and package-private.
 */
package by.obtevan.gifstory.gif;

import by.obtevan.gifstory.social.SocialNetwork;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public final class Uploading implements Serializable {

    private final Gif gif;
    private final String caption;
    private final List<SocialNetwork> networkList;
    volatile int progressPercents;
    volatile State state;

    public Uploading(Gif gif, List<SocialNetwork> networkList, String caption) {
        this.gif = gif;
        this.caption = caption;
        this.networkList = networkList;
        // Each request starts pending; Uploader moves it to running, error or canceled.
        state = State.PENDING;
    }

    public Gif getGif() {
        return gif;
    }

    public int getProgressPercents() {
        return progressPercents;
    }

    public boolean isErrorState() {
        return state == State.ERROR;
    }

    public boolean isCanceled() {
        return state == State.CANCELED;
    }

    public String getCaption() {
        return caption;
    }

    public List<SocialNetwork> getNetworkList() {
        return Collections.unmodifiableList(networkList);
    }

    static enum State {PENDING, RUNNING, ERROR, CANCELED}
}
