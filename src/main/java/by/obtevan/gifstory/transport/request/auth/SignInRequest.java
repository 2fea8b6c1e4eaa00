/*
 * Signs in with login and password. On success it records an email login and lets the base class
 * set the token, reload the user and save authentication info, returning that user response. A
 * failed sign-in response is returned as is.
 */
package by.obtevan.gifstory.transport.request.auth;

import android.content.Context;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.AuthorizationResponse;
import by.obtevan.gifstory.transport.response.Response;

public class SignInRequest extends UpdateUserInfoRequest {
    private final String login;
    private final String password;

    public SignInRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        AuthorizationResponse response = webclient.signIn(login, password);
        Response result = response;
        if (response.isSuccessful()) {
            Analytics.trackEmailLogin();
            result = updateLoggedInUserAndSaveToken(context, response);
        }

        return result;
    }
}
