/*
 * Loads one page of the users a given user follows, as seen by the logged-in user, tags every
 * returned entry as a following and, on success while still logged in, saves the page under that
 * user's id in local storage; the server response is returned either way.
 */
package by.obtevan.gifstory.transport.request.user;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.LinkedUser;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.LinkedUsersResponse;
import by.obtevan.gifstory.transport.response.Response;

import java.util.List;

public class FollowingsRequest extends TransportRequest {

    private final int limit;
    private final int offset;
    private final long userId;

    public FollowingsRequest(int limit, int offset, long userId) {
        this.limit = limit;
        this.offset = offset;
        this.userId = userId;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        long myId = Session.get(context).getLoggedInUserId();
        LinkedUsersResponse followingsResponse = webclient.getFollowings(userId, myId, limit, offset);
        if (followingsResponse.isSuccessful() && Session.isLoggedIn(context)) {
            List<LinkedUser> linkedUsers = followingsResponse.getUsers();
            LinkedUser.setDirection(linkedUsers, LinkedUser.Direction.FOLLOWING);
            Storage storage = AppService.getStorage(context);
            // Only a page starting at offset 0 counts as first, whatever the limit: offset 0 gives
            // true and offset 20 gives false.
            boolean isFirstPage = offset == 0;
            storage.saveFollowings(userId, linkedUsers, isFirstPage);
        }
        return followingsResponse;
    }
}
