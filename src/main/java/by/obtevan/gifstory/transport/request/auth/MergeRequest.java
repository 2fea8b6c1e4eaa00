/*
 * Links the current account with Facebook or Twitter on the server. On success it reloads the
 * logged-in user through the base class. Each factory fixes the network and its credentials, and
 * merge dispatches on that network to the matching web client call. If the session was a guest
 * before the call, analytics records the user as personalized. The result is the failed merge
 * response or the user reload response.
 */
package by.obtevan.gifstory.transport.request.auth;

import android.content.Context;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.social.SocialNetwork;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.Response;

public class MergeRequest extends UpdateUserInfoRequest {

    private SocialNetwork socialNetwork;
    private String token;
    private String secret;
    /**
     * Set only by the Twitter constructor, together with secret. Both stay null for Facebook.
     */
    private String overifier;

    private MergeRequest(String token) {
        this.token = token;
        this.socialNetwork = SocialNetwork.FACEBOOK;
    }

    private MergeRequest(String token, String secretToken, String oauthVerifier) {
        this.token = token;
        this.secret = secretToken;
        this.overifier = oauthVerifier;
        this.socialNetwork = SocialNetwork.TWITTER;
    }

    public static MergeRequest newInstanceForFacebook(String accessToken) {
        return new MergeRequest(accessToken);
    }

    public static MergeRequest newInstanceForTwitter(String token, String secret, String oauthVerifier) {
        return new MergeRequest(token, secret, oauthVerifier);
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        // Read before the merge call, so it reflects the session as it was when the request began.
        boolean isAnonymous = AppService.getSession(context).isLoggedInAsGuest();
        Response mergeResponse = merge(socialNetwork, webclient);

        if (mergeResponse.isSuccessful()) {
            if (isAnonymous) {
                Analytics.trackUserPersonalized();
            }
            // Needs a logged-in user in the session. The id comes from the session, not from the
            // merge response.
            long loggedInUserId = AppService.getSession(context).getLoggedInUser().getId();
            mergeResponse = updateLoggedInUser(context, loggedInUserId);
        }

        return mergeResponse;
    }

    private Response merge(SocialNetwork socialNetwork, WebClient webclient) throws TransportException {
        Response response;
        // The constructors set only FACEBOOK or TWITTER, so the default case is reached only if
        // another value gets here. It throws IllegalArgumentException instead of returning null.
        switch (socialNetwork) {
            case FACEBOOK: {
                response = webclient.mergeWithFacebook(token);
                break;
            }
            case TWITTER: {
                response = webclient.mergeWithTwitter(token, secret, overifier);
                break;
            }
            default:
                throw new IllegalArgumentException("Undefined social network " + socialNetwork);
        }
        return response;
    }

}
