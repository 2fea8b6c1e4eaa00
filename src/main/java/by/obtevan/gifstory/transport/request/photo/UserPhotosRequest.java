/*
 * Loads a page of a given user's photos and sends the logged-in user's id along with the query. On
 * success while a user is logged in, it stores the page under the given user's id and flags
 * whether it is the first page.
 */
package by.obtevan.gifstory.transport.request.photo;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.PhotosResponse;
import by.obtevan.gifstory.transport.response.Response;

public class UserPhotosRequest extends TransportRequest
{
	private final int limit;
	
	private final int offset;
	
	private final long userId;

	public UserPhotosRequest(int limit, int offset, long userId)
	{
		this.limit = limit;
		this.offset = offset;
		this.userId = userId;
	}
	
	@Override
	protected Response execute(Context context, WebClient webclient)
			throws TransportException
	{
		// The id comes from Session.get, while the save check below uses the static
		// Session.isLoggedIn.
		long loggedInUserId = Session.get(context).getLoggedInUser().getId();
		PhotosResponse response = webclient.getUserPhotos(userId, limit, offset, loggedInUserId);
		if (response.isSuccessful() && Session.isLoggedIn(context))
		{	
			Storage storage = AppService.getStorage(context);
			// The first-page flag is offset == 0. With limit 20, offset 40 passes false.
			storage.saveUserPhotos(userId, response.getPhotos(), offset == 0);								
		}
		return response;		
	}
}
