/*
 * Fetches a page of featured photos sorted by date on behalf of the logged-in user. When the call
 * succeeds and a user is logged in, it stores them as top photos and marks whether this is the
 * first page.
 */
package by.obtevan.gifstory.transport.request.photo;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.PhotosResponse;
import by.obtevan.gifstory.transport.response.Response;

public class FeaturesPhotosRequest extends TransportRequest
{
	private final int limit;
	
	private final int offset;

	public FeaturesPhotosRequest(int limit, int offset)
	{
		this.limit = limit;
		this.offset = offset;
	}
	
	@Override	
	protected Response execute(Context context, WebClient webclient)
			throws TransportException
	{
		// The logged-in user is read from the session before the network call, ahead of the login
		// check that guards the save.
		User user = AppService.getSession(context).getLoggedInUser();
		PhotosResponse response = webclient.getFeaturesPhotosSortedByDate(limit, offset, user.getId());
		if (response.isSuccessful() && Session.isLoggedIn(context))
		{
			Storage storage = AppService.getStorage(context);
			// The flag is true only for offset 0. With limit 20, offset 0 passes true and offset
			// 20 passes false.
			storage.saveTopPhotos(response.getPhotos(), offset == 0);
		}
		return response;
	}
}
