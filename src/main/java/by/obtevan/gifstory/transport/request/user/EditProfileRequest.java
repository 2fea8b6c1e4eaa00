/*
 * Sends a profile edit with an avatar file, then, on success while logged in, re-fetches the
 * logged-in user's full record and writes it to both storage and the session so both match the
 * server.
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
import by.obtevan.gifstory.transport.response.UserResponse;

import java.io.File;

public class EditProfileRequest extends TransportRequest {

    private final User user;
    private final File avatar;

    public EditProfileRequest(User user, File avatar) {
        this.user = user;
        this.avatar = avatar;
    }

    @Override
    protected UserResponse execute(Context context, WebClient webclient) throws TransportException {
        UserResponse userResponse = webclient.editProfile(user, avatar);
        if (userResponse.isSuccessful() && Session.isLoggedIn(context)) {
            Session session = AppService.getSession(context);
            long userId = session.getLoggedInUser().getId();
            // The logged-in id serves as both the user to fetch and the viewer, and true asks for
            // private data.
            UserResponse actualUserInfoResponse = webclient.getUserById(userId, userId, true);
            if (actualUserInfoResponse.isSuccessful() && Session.isLoggedIn(context)) {
                User user = actualUserInfoResponse.getUser();

                Storage storage = AppService.getStorage(context);
                storage.saveUser(user);

                session.setLoggedInUser(user);
            } else {
                // Reached if the refresh fails or the session ended meanwhile; the caller then
                // gets the refresh response, not the edit response.
                return actualUserInfoResponse;
            }
        }
        return userResponse;
    }
}
