package by.obtevan.gifstory.transport.request.user;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;

/**
 * Unfollows a user on the server, then mirrors the new state locally.
 */
public class UnfollowRequest extends TransportRequest {

    private final long userId;

    public UnfollowRequest(long userId) {
        this.userId = userId;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        Response response = webclient.unfollow(userId);
        // Storage changes only after the server accepts and while someone is logged in.
        if (response.isSuccessful() && Session.isLoggedIn(context)) {
            Storage storage = AppService.getStorage(context);
            storage.updateFollowed(userId, false);
        }
        return response;
    }
}
