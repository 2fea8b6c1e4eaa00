/*
 * Asks the server for one page of users linked through a Facebook token and returns the server's
 * answer unchanged, storing nothing locally.
 */
package by.obtevan.gifstory.transport.request.user;

import android.content.Context;

import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.LinkedUsersResponse;

public class FindFacebookFriendsRequest extends TransportRequest {

    private final long userId;
    /**
     * Paging values are forwarded unchanged with no range check, so a zero or negative limit goes
     * to the server as is.
     */
    private final int limit;
    private final int offset;
    private final String facebookToken;

    public FindFacebookFriendsRequest(long userId, int limit, int offset, String facebookToken) {
        super(true);
        this.userId = userId;
        this.limit = limit;
        this.offset = offset;
        this.facebookToken = facebookToken;
    }

    @Override
    protected LinkedUsersResponse execute(Context context, WebClient webclient) throws TransportException {
        return webclient.findFacebookFriends(userId, limit, offset, facebookToken);
    }
}
