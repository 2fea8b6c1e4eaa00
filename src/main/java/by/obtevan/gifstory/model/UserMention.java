/*
 * Holds one mention inside parsed text: the mention string, the position where it starts, and the
 * id of the mentioned user, each filled from the JSON key in its annotation.
 */
package by.obtevan.gifstory.model;

import com.google.api.client.util.Key;

public class UserMention {

    @Key("mention")
    private String mention;

    @Key("start")
    private int startPosition;

    /**
     * Filled from "user_id" and stays 0 when the key is absent.
     */
    @Key("user_id")
    private long userId;

    public String getMention() {
        return mention;
    }

    public void setMention(String mention) {
        this.mention = mention;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
