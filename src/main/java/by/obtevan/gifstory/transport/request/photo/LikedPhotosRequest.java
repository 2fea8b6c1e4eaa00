/*
 * Loads a page of photos liked by a given user and sends the logged-in user's id along with the
 * query. On success while a user is logged in, the page is saved under the given user. If the
 * given user is the logged-in user, every returned photo is first marked as liked by the current
 * user.
 */
package by.obtevan.gifstory.transport.request.photo;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.PhotosResponse;
import by.obtevan.gifstory.transport.response.Response;

import java.util.List;

public class LikedPhotosRequest extends TransportRequest
{
	private final int limit;
	
	private final int offset;
	
	private final long userId;

	public LikedPhotosRequest(int limit, int offset, long userId)
	{
		this.limit = limit;
		this.offset = offset;
		this.userId = userId;
	}

	@Override
	protected Response execute(Context context, WebClient webclient)
			throws TransportException
	{
		long loggedInUserId = Session.get(context).getLoggedInUser().getId();
		PhotosResponse response = webclient.getLikedByUserPhotos(userId, limit, offset, loggedInUserId);
		if (response.isSuccessful() && Session.isLoggedIn(context))
		{
			Storage storage = AppService.getStorage(context);
			List<Photo> photos = response.getPhotos();
			// This runs before the save, so the stored photos carry the liked flag.
			setLikedFlagIfNeeded(context, userId, photos);
			storage.saveLikedByUserPhotos(userId, photos, offset == 0);
		}
		return response;
	}

	/**
	 * The flag is set on every photo only when userId equals the logged-in user's id. Viewing the
	 * likes of user 7 while logged in as 7 marks them all, while being logged in as 8 changes
	 * none. An empty list does nothing.
	 */
	private void setLikedFlagIfNeeded(Context context, long userId,
			List<Photo> photos)
	{
		Session session = AppService.getSession(context);
		boolean isLikesOfLoggedInUser = session.getLoggedInUser().getId() == userId;
		if (isLikesOfLoggedInUser)
		{
			for (Photo photo : photos)
			{
				photo.setLikedByCurrentUser(true);
			}
		}
	}
}
