/*
 * Shared steps for auth requests that change who is logged in. updateLoggedInUser fetches a user
 * by id and, on success, saves it to storage and puts it in the session.
 * updateLoggedInUserAndSaveToken first sets the session token on the web client before that fetch.
 * It saves the token and user id to settings only if the fetch succeeded.
 */
package by.obtevan.gifstory.transport.request.auth;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.AuthorizationResponse;
import by.obtevan.gifstory.transport.response.UserResponse;

import com.google.common.base.Preconditions;

/**
 * Base class for all requests which change current logged user's info
 */
public abstract class UpdateUserInfoRequest extends TransportRequest {

    /**
     * Accepts only a non-null, successful authorization response, or Preconditions throws before
     * any state changes. The web client keeps the new token even when the user fetch fails, while
     * settings stay unchanged.
     */
    protected UserResponse updateLoggedInUserAndSaveToken(Context context, AuthorizationResponse authorizationResponse) throws TransportException {
        Preconditions.checkNotNull(authorizationResponse);
        Preconditions.checkArgument(authorizationResponse.isSuccessful());

        WebClient webClient = AppService.getWebClient(context);
        String sessionToken = authorizationResponse.getToken();
        webClient.setToken(sessionToken);
        long userId = authorizationResponse.getAuthorizationInfo().getUserId();
        UserResponse userResponse = updateLoggedInUser(context, userId);
        //save user info
        if (userResponse.isSuccessful()) {
            Settings settings = AppService.getSettings(context);
            settings.saveAuthenticationInfo(sessionToken, userId);
        }
        return userResponse;
    }


    protected UserResponse updateLoggedInUser(Context context, long userId) throws TransportException {
        WebClient webClient = AppService.getWebClient(context);
        Storage storage = AppService.getStorage(context);
        Session session = AppService.getSession(context);
        // The same id is passed twice with true. Storage and session change only when this fetch
        // succeeds, and the response is returned for the caller to inspect.
        UserResponse loggedInUserResponse = webClient.getUserById(userId, userId, true);
        if (loggedInUserResponse.isSuccessful()) {
            User user = loggedInUserResponse.getUser();
            storage.saveUser(user);
            session.setLoggedInUser(loggedInUserResponse.getUser());
        }
        return loggedInUserResponse;
    }


}
