/*
 * Gives the current account the given email and password on the server. On success it fetches the
 * user named in the reply, saves that user to storage and sets it as the session's logged-in user.
 * The returned response is always the personalization one. A failed user fetch leaves storage and
 * session unchanged and is not reported.
 */
package by.obtevan.gifstory.transport.request.auth;

import android.content.Context;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;
import by.obtevan.gifstory.transport.response.UserResponse;

public class PersonalizeRequest extends TransportRequest {

    private final String email;
    private final String password;

    public PersonalizeRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        UserResponse personalizationResponse = webclient.personalize(email, password);

        if (personalizationResponse.isSuccessful()) {
            Analytics.trackUserPersonalized();
            //update current user info
            long userId = personalizationResponse.getUser().getId();
            // The id is passed twice with true, the same call the auth base class uses to refresh
            // the logged-in user.
            UserResponse userResponse = webclient.getUserById(userId, userId, true);
            if (userResponse.isSuccessful()) {
                User user = userResponse.getUser();
                Storage storage = AppService.getStorage(context);
                storage.saveUser(user);
                Session session = AppService.getSession(context);
                session.setLoggedInUser(user);
            }

        }
        return personalizationResponse;
    }

}
