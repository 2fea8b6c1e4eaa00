/*
 * Holds one liker's nickname from the JSON "nickname" key; it can only be read once parsed.
 */
package by.obtevan.gifstory.transport.response.model;

import com.google.api.client.util.Key;

public final class Liker {

    @Key("nickname")
    private String nickname;

    public String getNickname() {
        return nickname;
    }
}
