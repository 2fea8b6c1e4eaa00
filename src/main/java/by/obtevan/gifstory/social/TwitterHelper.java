/*
 * Sends tweets and reads the screen name using OAuth credentials stored in the settings. Each call
 * builds a fresh Twitter client from the app's consumer key and secret plus the stored user token.
 * It refuses with SocialException when no token is saved.
 */
package by.obtevan.gifstory.social;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;

import com.google.common.base.Preconditions;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterHelper {
    
    private Settings settings;
	/**
	 * App consumer credentials, read from string resources once at construction.
	 */
	private String consumerKey;
	private String consumerSecret;

	public TwitterHelper(Context context) {
        settings = AppService.getSettings(context);
	    consumerKey = context.getString(R.string.twitter_key);
        consumerSecret = context.getString(R.string.twitter_secret);
	}

	public boolean isAuthenticated() {
		return settings.areTwitterTokenAndSecretExist();
	}

    public void saveAuthenticationCredentials(String key, String secret) {
        settings.saveTwitterTokenAndSecret(key, secret);
    }

	/**
	 * Does no length check; SocialUtils trims the comment before calling.
	 */
	public void sendTweet(String tweet) throws SocialException {
        Preconditions.checkNotNull(tweet, "Tweet must not be null!");
		try {
            Twitter twitter = prepareTwitter();
			twitter.updateStatus(tweet);
		} catch (TwitterException e) {
			String errorText = String.format("Error posting message '%s' to Twitter", tweet);
			// Passes Twitter's own error message alongside the fuller description and the cause.
			throw new SocialException(errorText, e.getErrorMessage(), e);
		}
	}

    public String fetchNicknameAndSave() throws SocialException {
        try {
            Twitter twitter = prepareTwitter();

            // A network call. The result is saved before it is returned, so the settings hold it
            // even if the caller ignores it.
            String nickname = twitter.getScreenName();

            settings.saveTwitterNickname(nickname);
            return nickname;
        } catch (TwitterException e) {
            throw new SocialException("Error fetching nickname from Twitter", e);
        }
    }

    private Twitter prepareTwitter() throws SocialException {
        if(!isAuthenticated()) {
            throw new SocialException("User is not logged in!");
        }
        AccessToken accessToken = new AccessToken(settings.getTwitterToken(), settings.getTwitterSecret());
        // getInstance gives a new client on each call, so the credentials set here apply only to
        // this client.
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
        twitter.setOAuthAccessToken(accessToken);
        return twitter;
    }

}
