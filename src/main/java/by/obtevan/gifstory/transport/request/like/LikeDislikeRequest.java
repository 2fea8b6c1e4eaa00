/*
 * Sends a like or an unlike for one photo and returns the server's response. Only when the
 * response succeeds and a user is logged in does it mirror the change locally: the photo's stored
 * like state, the user's likes counter (plus or minus one), the saved user record and the
 * session's copy of the user.
 */
package by.obtevan.gifstory.transport.request.like;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;

public class LikeDislikeRequest extends TransportRequest
{
	private final long photoId;

	private final boolean like;

	public LikeDislikeRequest(long photoId, boolean like)
	{
		this.photoId = photoId;
		this.like = like;
	}

	@Override
	protected Response execute(Context context,
		WebClient webclient) throws TransportException
	{
		Response response;
		if (like) {
			response = webclient.like(photoId);
		} else {
			response = webclient.unlike(photoId);
		}
		Session session = AppService.getSession(context);
		if (response.isSuccessful() && session.isLoggedIn())
		{
			Storage storage = AppService.getStorage(context);
			User loggedInUser = session.getLoggedInUser();
			// The stored like change is tagged with the logged-in user's nickname.
			storage.updatePhotoLike(photoId, like, loggedInUser
					.getNickName());
			if (like) {
				loggedInUser.incrementLikesCount();
			} else {
				loggedInUser.decrementLikesCount();
			}
			storage.saveUser(loggedInUser);
			session.setLoggedInUser(loggedInUser);
		}
		return response;
	}
}
