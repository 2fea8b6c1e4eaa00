/*
 * Sends the new private or public setting for the user's stories to the server. If the server
 * rejects it, or the call throws, oldValue is written back into local settings. A successful
 * response leaves the locally saved setting as it is.
 */
package by.obtevan.gifstory.transport.request.photo;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Settings;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;

public class PhotoAccessRequest extends TransportRequest
{
	private final boolean oldValue;
	
	private final boolean arePrivate;

	public PhotoAccessRequest(boolean oldValue, boolean arePrivate)
	{
		this.oldValue = oldValue;
		this.arePrivate = arePrivate;
	}

	@Override
	protected Response execute(Context context, WebClient webclient)
			throws TransportException
	{
		try
		{
			Response response = webclient.setPhotoAccess(arePrivate);
			if (!response.isSuccessful())
			{
				rollbackOldValue(context);
			}
			return response;
		} catch (TransportException e)
		{
			rollbackOldValue(context);
			throw e;
		}
	}

	private void rollbackOldValue(Context context)
	{
		Settings settings = AppService.getSettings(context);
		settings.saveStoriesPrivate(oldValue);
	}
}
