/*
 * Holds the single User parsed from "result", which is null when the key is absent.
 */
package by.obtevan.gifstory.transport.response;

import by.obtevan.gifstory.model.User;

import com.google.api.client.util.Key;

public class UserResponse extends Response {
    @Key("result")
    private User user;

    public User getUser() {
        return user;
    }
}
