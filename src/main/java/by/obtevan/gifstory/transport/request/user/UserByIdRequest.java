/*
 * Fetches a user by id as seen by the logged-in user, optionally with private data, and on success
 * while still logged in saves the user to storage; fetching one's own id also replaces the session
 * user.
 */
package by.obtevan.gifstory.transport.request.user;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;
import by.obtevan.gifstory.transport.response.UserResponse;

public class UserByIdRequest extends TransportRequest {

    private final long userId;
    private final boolean isRequestPrivateData;

    public UserByIdRequest(long userId, boolean isRequestPrivateData) {
        this.userId = userId;
        this.isRequestPrivateData = isRequestPrivateData;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        Session session = AppService.getSession(context);
        // The logged-in user is read before any login check, so a session user must exist when
        // this runs.
        long currentUserId = session.getLoggedInUser().getId();
        UserResponse userInfoResponse = webclient.getUserById(userId, currentUserId, isRequestPrivateData);
        if (userInfoResponse.isSuccessful() && session.isLoggedIn()) {
            Storage storage = AppService.getStorage(context);
            User user = userInfoResponse.getUser();
            storage.saveUser(user);
            // Example: logged in as 7, fetching 7 refreshes the session, while fetching 9 only
            // updates storage.
            if (currentUserId == userId) {
                session.setLoggedInUser(user);
            }
        }
        return userInfoResponse;
    }
}
