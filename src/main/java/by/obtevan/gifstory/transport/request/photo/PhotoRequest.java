/*
 * Fetches one photo along with the logged-in user's id. When the response succeeds and a user is
 * logged in, it saves that photo to storage, and it returns the response either way.
 */
package by.obtevan.gifstory.transport.request.photo;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.PhotoResponse;
import by.obtevan.gifstory.transport.response.Response;

public class PhotoRequest extends TransportRequest
{
	private final long photoId;
	
	public PhotoRequest(long photoId)
	{
		this.photoId = photoId;
	}

	@Override
	protected Response execute(Context context, WebClient webclient)
			throws TransportException
	{
		// The logged-in user's id is read from the session before the call, and the login check
		// below only guards the save.
		long loggedInUserId = AppService.getSession(context).getLoggedInUser().getId();
		PhotoResponse response = webclient.getPhoto(photoId, loggedInUserId);
		if (response.isSuccessful() && Session.isLoggedIn(context))
		{
			Storage storage = AppService.getStorage(context);
			storage.savePhoto(response.getPhoto());
		}
		return response;
	}
}
