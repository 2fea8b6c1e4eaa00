/*
 * Signs in through Facebook or Twitter. Each factory fixes the network and its credentials, and
 * authorize sends them to the matching web client call. A successful authorization goes to the
 * base class, which sets the token, loads the user and saves authentication info. Only a Facebook
 * login is recorded in analytics. A failed authorization response is returned itself.
 */
package by.obtevan.gifstory.transport.request.auth;

import android.content.Context;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.social.SocialNetwork;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.AuthorizationResponse;
import by.obtevan.gifstory.transport.response.Response;

public class SocialAuthorizationRequest extends UpdateUserInfoRequest {

    /**
     * Set once by a private constructor and read by both execute and authorize.
     */
    private SocialNetwork socialNetwork;
    private String token;
    private String secret;
    /**
     * Used only for Twitter, along with secret. Both stay null for Facebook.
     */
    private String overifier;

    private SocialAuthorizationRequest(String token) {
        this.token = token;
        this.socialNetwork = SocialNetwork.FACEBOOK;
    }

    private SocialAuthorizationRequest(String token, String secretToken, String oauthVerifier) {
        this.token = token;
        this.secret = secretToken;
        this.overifier = oauthVerifier;
        this.socialNetwork = SocialNetwork.TWITTER;
    }

    public static SocialAuthorizationRequest newInstanceForFacebook(String accessToken) {
        return new SocialAuthorizationRequest(accessToken);
    }

    public static SocialAuthorizationRequest newInstanceForTwitter(String token, String secret, String oauthVerifier) {
        return new SocialAuthorizationRequest(token, secret, oauthVerifier);
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        AuthorizationResponse response = authorize(webclient);
        Response result = response;
        if (response.isSuccessful()) {
            if (SocialNetwork.FACEBOOK.equals(socialNetwork)) {
                Analytics.trackFacebookLogin();
            }
            result = updateLoggedInUserAndSaveToken(context, response);
        }

        return result;
    }

    /**
     * Example: newInstanceForTwitter(t, s, v) ends in authorizeByTwitter(t, s, v), and
     * newInstanceForFacebook(t) ends in authorizeByFacebook(t). The default case throws
     * IllegalArgumentException rather than returning null.
     */
    private AuthorizationResponse authorize(WebClient webclient) throws TransportException {
        AuthorizationResponse response;
        switch (socialNetwork) {
            case FACEBOOK: {
                response = webclient.authorizeByFacebook(token);
                break;
            }
            case TWITTER: {
                response = webclient.authorizeByTwitter(token, secret, overifier);
                break;
            }
            default:
                throw new IllegalArgumentException("Undefined social network " + socialNetwork);
        }
        return response;
    }

}
