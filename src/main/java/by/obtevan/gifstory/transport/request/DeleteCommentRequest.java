/*
 * Deletes a comment on the server and, only once that succeeds while a user is logged in, asks the
 * messenger to load the photo again by its id and removes the comment from local storage. The
 * server response is returned unchanged either way.
 */
package by.obtevan.gifstory.transport.request;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.Response;

public class DeleteCommentRequest extends TransportRequest {
    private final long commentId;
    private final long photoId;

    public DeleteCommentRequest(long commentId, long photoId) {
        this.commentId = commentId;
        this.photoId = photoId;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        Response response = webclient.deleteComment(commentId);
        // A failed delete leaves local storage as it was.
        if (response.isSuccessful() && Session.isLoggedIn(context)) {
            AppService.getMessenger(context).loadPhoto(photoId);
            Storage storage = AppService.getStorage(context);
            storage.removeComment(commentId);

        }
        return response;
    }

}
