/*
 * Holds the token, user id and API key that the HTTP client's JSON parser fills from the key names
 * given in each @Key annotation.
 */
package by.obtevan.gifstory.model;

import com.google.api.client.util.Key;

public class Authorization {

    @Key("token")
    private String token;

    @Key("userid")
    private long userId;

    @Key("apikey")
    private String apiKey;

    public String getToken() {
        return token;
    }

    public long getUserId() {
        return userId;
    }

    public String getApiKey() {
        return apiKey;
    }
}
