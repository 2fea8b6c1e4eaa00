/*
 * Looks a user up by nickname and, on success while someone is logged in, saves the returned user
 * to local storage; the server response is returned whether or not anything was saved.
 */
package by.obtevan.gifstory.transport.request.user;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;
import by.obtevan.gifstory.transport.response.UserResponse;

public class UserByNicknameRequest extends TransportRequest {

    private final String nickname;

    public UserByNicknameRequest(String nickname) {
        this.nickname = nickname;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        UserResponse userInfoResponse = webclient.getUserByNickname(nickname);
        // Unlike the lookup by id, this never touches the session user, even when the nickname is
        // the logged-in user's own.
        if (userInfoResponse.isSuccessful() && Session.isLoggedIn(context)) {
            Storage storage = AppService.getStorage(context);
            storage.saveUser(userInfoResponse.getUser());
        }
        return userInfoResponse;
    }
}
