/*
 * Fetches up to limit likes of one photo and, when the response succeeds and someone is logged in,
 * stores them against that photo id. The response is returned either way, so a failed call reaches
 * the caller while storage keeps what it had.
 */
package by.obtevan.gifstory.transport.request.like;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.PhotoLikesResponse;
import by.obtevan.gifstory.transport.response.Response;

public class PhotoLikesRequest extends TransportRequest
{
	private final int limit;

	private final long photoId;

	public PhotoLikesRequest(int limit, long photoId)
	{
		this.limit = limit;
		this.photoId = photoId;
	}

	@Override
	protected Response execute(Context context,
		WebClient webclient) throws TransportException
	{
		// The client takes the photo id first and the limit second, the reverse of this
		// constructor's order.
		PhotoLikesResponse response = webclient.getPhotoLikes(photoId, limit);
		if (response.isSuccessful() && Session.isLoggedIn(context))
		{
			Storage storage = AppService.getStorage(context);
			storage.savePhotoLikes(photoId, response.getLikes());
		}
		return response;
	}
}
