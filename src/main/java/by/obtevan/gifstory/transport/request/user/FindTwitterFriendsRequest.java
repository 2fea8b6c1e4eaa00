/*
 * Asks the server for one page of users linked through a Twitter token and secret, returning the
 * answer unchanged and storing nothing locally.
 */
package by.obtevan.gifstory.transport.request.user;

import android.content.Context;

import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.LinkedUsersResponse;

public class FindTwitterFriendsRequest extends TransportRequest {

    private final long userId;
    private final int limit;
    private final int offset;
    private final String twitterToken;
    /**
     * Token and secret form one credential pair; both are forwarded unchecked, so a null or
     * mismatched pair reaches the server as is.
     */
    private final String twitterSecret;

    public FindTwitterFriendsRequest(long userId, int limit, int offset, String twitterToken, String twitterSecret) {
        super(true);
        this.userId = userId;
        this.limit = limit;
        this.offset = offset;
        this.twitterToken = twitterToken;
        this.twitterSecret = twitterSecret;
    }

    @Override
    protected LinkedUsersResponse execute(Context context, WebClient webclient) throws TransportException {
        return webclient.findTwitterFriends(userId, limit, offset, twitterToken, twitterSecret);
    }
}
