/*
 * Uploads a gif through the app's uploader. After a successful upload while a user is logged in,
 * it asks the messenger to reload the feed and shares the new photo with the chosen social
 * networks. A GifException from uploading becomes a TransportException. A sharing failure is only
 * logged, so the upload's response is returned even if sharing fails.
 */
package by.obtevan.gifstory.transport.request.photo;

import android.content.Context;
import android.util.Log;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.gif.GifException;
import by.obtevan.gifstory.gif.Uploader;
import by.obtevan.gifstory.gif.Uploading;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.social.SocialException;
import by.obtevan.gifstory.social.SocialNetwork;
import by.obtevan.gifstory.social.SocialUtils;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.PhotoResponse;
import by.obtevan.gifstory.transport.response.Response;

import java.util.List;

public class PhotoUploadRequest extends TransportRequest
{
	private final Uploading uploading;

	public PhotoUploadRequest(Uploading uploading)
	{
		this.uploading = uploading;
	}

	@Override
	protected Response execute(Context context, WebClient webclient)
			throws TransportException
	{
		try
		{
			Uploader uploader = AppService.getUploader(context);
			PhotoResponse response = uploader.uploadGif(uploading);
			if (response.isSuccessful() && Session.isLoggedIn(context))
			{
				// The reload is triggered before sharing, so it happens whatever the sharing
				// outcome.
				AppService.getMessenger(context).reloadFeed();			
				Photo photo = response.getPhoto();
				// The caption becomes the shared text, the shot url becomes the link, and the
				// photo url becomes the image.
				shareUrl(context, 
						uploading.getCaption(), 
						photo.getShotUrl(), 
						photo.getPhotoUrl(), 
						uploading.getNetworkList());
			}
			return response;
		} catch (GifException e)
		{
			throw new TransportException("Error uploading gif", e);
		}
	}

	/**
	 * Catches SocialException and logs it together with the networks, text and urls, so a failed
	 * share never fails the upload.
	 */
	private void shareUrl(Context context, String text, String url,
			String imageUrl, List<SocialNetwork> networks)
	{
		try
		{	
			SocialUtils.share(context, text, url, imageUrl, networks);
		} catch (SocialException e)
		{
			String format = "Error sharing [networks: '%s', text: '%s', url: '%s', image url: '%s']";
			Log.e(GifstoryApplication.LOG_TAG, String.format(
					format, networks, text, url, imageUrl), e);
		}		
	}
}
