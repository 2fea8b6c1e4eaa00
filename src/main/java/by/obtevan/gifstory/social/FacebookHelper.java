/*
 * Posts a status update to Facebook through the SDK's active session, with an optional link and
 * picture URL. postStatusUpdate first checks sign-in, which needs both an active session and a
 * live-token flag from the app settings. It then builds the request and blocks until Facebook
 * answers.
 */
package by.obtevan.gifstory.social;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.Settings;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.google.api.client.util.Preconditions;

public class FacebookHelper {
    
    private Settings settings;

	/**
	 * Fails fast on a null context before the settings lookup.
	 */
	public FacebookHelper(Context context) {
		this.settings = AppService.getSettings(Preconditions.checkNotNull(context));
	}

	/**
	 * Both conditions must hold, so an active session alone is not enough when the settings report
	 * no live token.
	 */
	public boolean isSignedIn() {
		return Session.getActiveSession() != null
				   && settings.isHasLiveFacebookToken();
	}

	public void postStatusUpdate(String message, String link, String imageUrl) throws SocialException {
	    checkIsLoggedIn();
	    Request postRequest = Request.newStatusUpdateRequest(Session.getActiveSession(), message, null);
	    Bundle parameters = postRequest.getParameters();
	    // Extra fields go into the request's own parameter bundle. A null or empty link or image
	    // URL is left out rather than sent blank.
	    if(!TextUtils.isEmpty(link)) parameters.putString("link", link);
	    if(!TextUtils.isEmpty(imageUrl)) parameters.putString("picture", imageUrl);
	    // Blocks the calling thread until the response arrives.
	    Response response = postRequest.executeAndWait();
	    if(response.getError() != null) {
	        throw new SocialException("Error posting message to Facebook", response.getError().getException());
	    }
	}

    private void checkIsLoggedIn() throws SocialException {
        if(!isSignedIn()) {
            throw new SocialException("User is not signed in!");
        }
    }

}
