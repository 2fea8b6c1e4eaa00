/*
 * Removes the Facebook link from the current account. On success, if a user is still logged in, it
 * reloads that user through the base class. The unlink response is returned even if the reload
 * fails.
 */
package by.obtevan.gifstory.transport.request.auth;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.Response;

public class UnlinkFacebookRequest extends UpdateUserInfoRequest {

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        Response response = webclient.unlinkFacebook();
        if (response.isSuccessful() && Session.isLoggedIn(context)) {

            long userId = AppService.getSession(context).getLoggedInUser().getId();
            updateLoggedInUser(context, userId);
        }
        return response;
    }

}
