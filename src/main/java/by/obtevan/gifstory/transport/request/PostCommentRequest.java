/*
 * Adds a comment to a photo optimistically. If the photo is in local storage and a user is logged
 * in, the comment is appended to the stored photo before the server call. That change is undone if
 * the server rejects the comment or the transport throws. On success the messenger is asked to
 * reload the photo's comments.
 */
package by.obtevan.gifstory.transport.request;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.model.TinyComment;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.response.Response;

import com.google.api.client.util.Lists;
import com.google.common.base.Optional;

import java.util.List;

public class PostCommentRequest extends TransportRequest {
    private final long photoId;
    private final String comment;

    public PostCommentRequest(long photoId, String comment) {
        this.photoId = photoId;
        this.comment = comment;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        Storage storage = AppService.getStorage(context);
        Session session = Session.get(context);
        Optional<Photo> photoOptional = storage.getPhotoById(photoId);
        // Stays null when nothing was added locally. Rollback repeats the same
        // present-and-logged-in check before it uses this list.
        List<TinyComment> oldComments = null;
        if (photoOptional.isPresent() && session.isLoggedIn()) {
            oldComments = addCommentAndSave(storage, session, comment, photoOptional.get());
        }

        try {
            Response response = webclient.postComment(photoId, comment);
            if (!response.isSuccessful()) {
                rollbackAddingComment(storage, session, photoOptional, oldComments);
            } else {
                AppService.getMessenger(context).reloadComments(photoId);
            }
            return response;
        } catch (TransportException e) {
            rollbackAddingComment(storage, session, photoOptional, oldComments);
            throw e;
        }


    }

    /**
     * Copies the current list and appends the new comment under the logged-in user's nickname. The
     * original list object is not modified, so it is returned for rollback. Example: a photo with
     * two comments is saved with three, and the two-item list comes back.
     */
    private List<TinyComment> addCommentAndSave(Storage storage, Session session, String comment, Photo photo) {
        List<TinyComment> oldComments = photo.getCommentList();
        List<TinyComment> newComments = Lists.newArrayList(oldComments);
        String author = session.getLoggedInUser().getNickName();
        newComments.add(new TinyComment(comment, author));
        photo.setCommentList(newComments);
        storage.savePhoto(photo);
        return oldComments;
    }

    /**
     * Mirrors addCommentAndSave by putting the saved list back on the photo and saving it again.
     */
    private void rollbackAddingComment(Storage storage, Session session, Optional<Photo> photoOptional, List<TinyComment> oldComments) {
        if (photoOptional.isPresent() && session.isLoggedIn()) {
            Photo photo = photoOptional.get();
            photo.setCommentList(oldComments);
            storage.savePhoto(photo);
        }
    }

}
