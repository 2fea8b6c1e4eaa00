/*
 * Fetches the logged-in user's timeline with the given limit and reset flag. On success, and only
 * if a user is still logged in, the news items and the same reset flag are passed to storage. The
 * response is returned whatever its status.
 */
package by.obtevan.gifstory.transport.request;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.Response;
import by.obtevan.gifstory.transport.response.TimelineResponse;

public class TimelineRequest extends TransportRequest {
    private final int limit;
    /**
     * Passed to both getTimeline and saveTimeline.
     */
    private final boolean reset;

    public TimelineRequest(int limit, boolean reset) {
        this.limit = limit;
        this.reset = reset;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        Session session = AppService.getSession(context);
        // The id is read straight from the session's user, so a logged-in user is needed before
        // this request runs.
        long userId = session.getLoggedInUser().getId();
        TimelineResponse timelineResponse = webclient.getTimeline(userId, limit, reset);
        //save
        if (timelineResponse.isSuccessful() && Session.isLoggedIn(context)) {
            Storage storage = AppService.getStorage(context);
            storage.saveTimeline(timelineResponse.getNews(), reset);
        }

        return timelineResponse;
    }

}
