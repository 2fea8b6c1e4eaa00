/*
 * Shares a text, a link and an image url with a list of social networks without using the web
 * client. Success yields a plain successful response. A SocialException is logged and turned into
 * an error response instead of being thrown.
 */
package by.obtevan.gifstory.transport.request.photo;

import android.content.Context;
import android.util.Log;

import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.social.SocialException;
import by.obtevan.gifstory.social.SocialNetwork;
import by.obtevan.gifstory.social.SocialUtils;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;
import by.obtevan.gifstory.utils.GifstoryUtils;

import java.util.ArrayList;

public class SharePhotoUrlRequest extends TransportRequest
{
	private final String text;
	
	private final String url;
	
	private final String imageUrl;
	
	private final ArrayList<SocialNetwork> networks;
	
	public SharePhotoUrlRequest(String text, String url, String imageUrl, 
			ArrayList<SocialNetwork> networks)
	{
		this.text = text;
		this.url = url;
		this.imageUrl = imageUrl;
		this.networks = networks;
	}

	@Override
	protected Response execute(Context context, WebClient webclient)
			throws TransportException
	{
		Response response = null;
		try
		{	
			SocialUtils.share(context, text, url, imageUrl, networks);
			response = new Response(true);
		} catch (SocialException e)
		{
			String format = "Error sharing [networks: '%s', text: '%s', url: '%s', image url: '%s']";
			Log.e(GifstoryApplication.LOG_TAG, String.format(
					format, networks, text, url, imageUrl), e);
			
			// The error text is built from the localized sharing error and the exception's
			// user-friendly message, with the "%s: %s" pattern passed for joining them.
			String uploadingError = context.getString(
					R.string.uploading_error_sharing);
			String apiError = e.getUserFriendlyError();
			String sharingResponseError = GifstoryUtils.joinTwoStrings(
					uploadingError, apiError, "%s: %s");	
			// The failure is reported through the response rather than a TransportException, so
			// callers handle it like any failed server reply.
			response = Response.newErrorResponse(sharingResponseError);
		}
		return response;
	}
}
