/*
 * Shares a link, a comment and an image URL to one or several social networks. The list form
 * copies and sorts the chosen networks and hands each one to the single-network form. It then
 * shows one confirmation if any network was posted from inside the app. The single-network form
 * posts directly through the Facebook, Twitter and Tumblr helpers and opens an email client for
 * mail. For Google+ it only posts a sticky event with the comment and URL. shareToGooglePlus does
 * the actual Google+ share from an Activity: it tries the Google+ app and falls back to the
 * browser share form.
 */
package by.obtevan.gifstory.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import by.obtevan.gifstory.Analytics;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.event.ShareGooglePlusEvent;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.danikula.android.garden.utils.Intents;
import com.google.android.gms.plus.PlusShare;
import com.google.api.client.util.Lists;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SocialUtils {
	
	private static final String GOOGLE_PLUS_SHARE_WEB_FORM_URL = "https://plus.google.com/share?url=";
	/**
	 * Character cap applied to the comment alone, before the URL is joined on.
	 */
	private static final int MAX_TWITTER_SYMBOLS_COUNT = 100;

    public static void share(Context context, String comment, String url, String imageUrl, List<SocialNetwork> networks) throws SocialException {
		Preconditions.checkNotNull(context, "Context must not be null!");
		Preconditions.checkNotNull(networks, "Networks list must not be null!");
    	
		// The list is copied so that sorting leaves the caller's list untouched. Sorting follows
		// enum declaration order, so Google+ comes first and Tumblr last whatever order the caller
		// gave. Duplicates are kept and would be shared twice.
		List<SocialNetwork> networksList = new ArrayList<SocialNetwork>(networks);
		Collections.sort(networksList);
    	// A SocialException from any network ends the loop, so later networks are skipped and no
    	// confirmation is shown.
    	for(SocialNetwork network : networksList) {
    		share(context, comment, url, imageUrl, network);
    	}
    	
    	// Google+ and e-mail sharing complete outside the app, so no confirmation for them
    	List<SocialNetwork> inAppNetworks = Lists.newArrayList(networksList);
    	inAppNetworks.remove(SocialNetwork.GOOGLE_PLUS);
    	inAppNetworks.remove(SocialNetwork.MAIL);
    	// Example: a list holding only MAIL leaves this empty, so no crouton appears; MAIL plus
    	// TWITTER shows it once.
    	if(!inAppNetworks.isEmpty()) {
    		Dialogs.showCrouton(context.getString(R.string.uploading_sharing_ok), false);
    	}
    	
    	Log.d(GifstoryApplication.LOG_TAG, String.format("Url '%s' with comment '%s' is shared to %s", url, comment, networksList));
	}
    
	public static void share(Context context, String comment, String url, String imageUrl, SocialNetwork socialNetwork) throws SocialException {
		Preconditions.checkNotNull(context, "Context must not be null!");
		Preconditions.checkNotNull(socialNetwork, "Network list must not be null!");
		
		switch(socialNetwork) {
		case GOOGLE_PLUS: 
			submitGoogleSharing(comment, url);

            break;
		case MAIL: 
            String subject = context.getString(R.string.social_email_subject);
            // The email body is the URL followed by the comment, in the "%s %s" pattern.
            String shareText = GifstoryUtils.joinTwoStrings(url, comment, "%s %s");
			Intents.openEmailClient(context, subject, "", shareText);

            Analytics.trackGifSharedEmail();

			break;
            
        case FACEBOOK: 

            FacebookHelper facebookHelper = new FacebookHelper(context);
            facebookHelper.postStatusUpdate(comment, url, imageUrl);

            Analytics.trackGifSharedFacebook();

            break;
		case TWITTER: 
			// Example: a 150-character comment becomes its first 100 characters plus an ellipsis,
			// 101 characters in all. A comment of 100 characters or fewer is kept as is.
			String twitterComment = comment.length() > MAX_TWITTER_SYMBOLS_COUNT ? comment .substring(0, MAX_TWITTER_SYMBOLS_COUNT) + '\u2026' : comment;
            String postText = GifstoryUtils.joinTwoStrings(url, twitterComment, "%s %s");
            TwitterHelper twitterHelper = new TwitterHelper(context);
            twitterHelper.sendTweet(postText);

            Analytics.trackGifSharedTwitter();

			break;

        case TUMBLR:

            TumblrHelper tumblrHelper = new TumblrHelper(context);
            tumblrHelper.postMessage(comment, imageUrl, url);

            Analytics.trackGifSharedTumblr();

            break;

		// Only reached by an enum constant not handled above.
		default: throw new IllegalArgumentException("Undefined network " + socialNetwork);
		}
	}

	private static void submitGoogleSharing(String comment, String url) {
		ShareGooglePlusEvent event = new ShareGooglePlusEvent(comment, url);
		// Sticky, so the event stays on the bus for a subscriber that registers after it is
		// posted.
		EventBus.getDefault().postSticky(event);
	}

	/**
	 * Falls back to the browser only when no activity handles the Google+ intent, and the comment
	 * is dropped on that path. Analytics is tracked on either path.
	 */
	public static void shareToGooglePlus(Activity activity, String comment, String url) {
		try {
			shareToGooglePlusByClient(activity, comment, url);
		} catch (ActivityNotFoundException e) {
			shareToGooglePlusByBrowser(activity, url);
		}
		
    	Analytics.trackGifSharedGooglePlus();
	}
	
	private static void shareToGooglePlusByBrowser(Activity activity, String url) {
		// The page URL is appended to the form's query parameter.
		String googleShareWebUrl = GOOGLE_PLUS_SHARE_WEB_FORM_URL + url;
		Intents.openBrowser(activity, googleShareWebUrl, R.string.social_google_share_dialog_title);
	}
	
	private static void shareToGooglePlusByClient(Activity activity, String comment, String url) {
		Intent intent = new PlusShare.Builder(activity)
               .setText(comment)
               .setType("text/plain")
               .setContentUrl(Uri.parse(url))
               .getIntent();

		// Throws ActivityNotFoundException when nothing can handle the intent, which
		// shareToGooglePlus catches.
		activity.startActivity(intent);
	}
	
}
