/*
 * Wraps the Authorization parsed from the "result" key next to the shared status fields.
 */
package by.obtevan.gifstory.transport.response;

import by.obtevan.gifstory.model.Authorization;

import com.google.api.client.util.Key;

public class AuthorizationResponse extends Response {
    @Key("result")
    private Authorization authorization;

    public Authorization getAuthorizationInfo() {
        return authorization;
    }

    /**
     * Returns an empty string rather than null when no result object was parsed, so callers can
     * test for emptiness.
     */
    public String getToken() {
        return authorization != null ? authorization.getToken() : "";
    }
}
