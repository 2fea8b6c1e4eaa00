/*
 * Asks the server to delete one of the user's photos. Only after a successful response while a
 * user is logged in does it remove that photo from the locally stored feed, so a failed delete
 * leaves the feed unchanged.
 */
package by.obtevan.gifstory.transport.request.photo;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;

public class DeleteMyPhotoRequest extends TransportRequest
{
	private final long photoId;

	public DeleteMyPhotoRequest(long photoId)
	{
		this.photoId = photoId;
	}

	@Override
	protected Response execute(Context context, WebClient webclient)
			throws TransportException
	{
		Response response = webclient.deleteMyPhoto(photoId);
		if (response.isSuccessful() && Session.isLoggedIn(context))
		{
			Storage storage = AppService.getStorage(context);
			storage.deleteFromFeed(photoId);
		}
		return response;
	}
}
