/*
 * Creates an anonymous account on the server, then signs in at once with the email and password
 * the server returned. The base class then sets the token and reloads the user. The result is the
 * first failing response, from creation or sign-in, or else the user response from the update.
 * Analytics records the sign-up and then the guest login.
 */
package by.obtevan.gifstory.transport.request.auth;

import android.content.Context;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.AnonymousResponse;
import by.obtevan.gifstory.transport.response.AuthorizationResponse;
import by.obtevan.gifstory.transport.response.Response;

public class CreateAndSignInAnonymousRequest extends UpdateUserInfoRequest {

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        AnonymousResponse response = webclient.createAnonymous();
        Response result = response;
        if (response.isSuccessful()) {
            Analytics.trackSignUp();
            //sign in
            String login = response.getEmail();
            String password = response.getPassword();
            AuthorizationResponse authorizationResponse = webclient.signIn(login, password);
            if (!authorizationResponse.isSuccessful()) {
                result = authorizationResponse;
            } else {
                Analytics.trackGuestLogin();
                result = updateLoggedInUserAndSaveToken(context, authorizationResponse);
            }

        }

        return result;
    }

}
