/*
 * Maps the JSON "result" object to a nested email and password pair; both getters read that object
 * directly, so they require it to be present.
 */
package by.obtevan.gifstory.transport.response;

import com.google.api.client.util.Key;

public class AnonymousResponse extends Response {
    @Key("result")
    private Anonymous anonymous;

    public String getEmail() {
        return anonymous.email;
    }

    public String getPassword() {
        return anonymous.password;
    }

    public static final class Anonymous {
        @Key("email")
        String email;

        @Key("password")
        String password;
    }
}
