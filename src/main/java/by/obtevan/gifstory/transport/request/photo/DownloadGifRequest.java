/*
 * Runs the app's gif downloader inside the request pipeline without using the web client. A
 * finished download yields a plain successful response, and an IOException from the download is
 * rethrown wrapped in a TransportException.
 */
package by.obtevan.gifstory.transport.request.photo;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;

import java.io.IOException;

public class DownloadGifRequest extends TransportRequest
{
	@Override
	protected Response execute(Context context, WebClient webclient)
			throws TransportException
	{
		try
		{
			AppService.getDownloader(context).downloadGifs();
			return new Response(true);
		} catch (IOException e)
		{
			throw new TransportException(e);
		}
	}
}
