/*
 * Loads one page of the logged-in user's feed. On success while a user is logged in, it saves the
 * page to storage and flags whether it is the first page.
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

/**
 * This class performs photo feed loading
 */
public class FeedRequest extends TransportRequest
{
	private final int limit;
	
	private final int offset;
	
	public FeedRequest(int limit, int offset)
	{
		this.limit = limit;
		this.offset = offset;
	}
	
	@Override
	protected Response execute(Context context, WebClient webclient)
			throws TransportException
	{
		long userId = AppService.getSession(context).getLoggedInUser().getId();
		// The same id fills the first and the last argument, the slots that carry the target user
		// and the logged-in user in UserPhotosRequest and LikedPhotosRequest.
		PhotosResponse response = webclient.getFeed(userId, limit, offset, userId);
		if (response.isSuccessful() && Session.isLoggedIn(context))
		{
			Storage storage = AppService.getStorage(context);
			// A true flag only for offset 0 lets storage tell a reload from a next page.
			storage.saveFeed(response.getPhotos(), offset == 0);
		}
		return response;
	}
}
