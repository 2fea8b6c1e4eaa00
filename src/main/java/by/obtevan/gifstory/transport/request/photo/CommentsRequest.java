/*
 * Loads one page of a photo's comments, limit items starting at offset. It caches the page only
 * when the call succeeds for a logged-in user and returns the response in every case.
 */
package by.obtevan.gifstory.transport.request.photo;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.CommentsResponse;
import by.obtevan.gifstory.transport.response.Response;

public class CommentsRequest extends TransportRequest
{
	private final int limit;

	private final int offset;
	
	private final long photoId;
	
	public CommentsRequest(int limit, int offset, long photoId)
	{
		this.limit = limit;
		this.offset = offset;
		this.photoId = photoId;
	}
	
	@Override
	protected Response execute(Context context,
		WebClient webclient) throws TransportException
	{
		CommentsResponse response = webclient
				.getPhotoComments(photoId, limit, offset);
		if (response.isSuccessful() && Session.isLoggedIn(context))
		{	
			Storage storage = AppService.getStorage(context);
			// The flag is true only for the first page. Offset 0 passes true, and offset 20 passes
			// false, which lets storage tell a fresh load from a later page.
			storage.savePhotoComments(photoId, response
					.getComments(photoId), offset == 0);			
		}
		return response;
	}
}
