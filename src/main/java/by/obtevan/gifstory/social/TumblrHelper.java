/*
 * Posts photo entries to the user's Tumblr blog and reads the account name. The stored OAuth token
 * and secret in the settings are the sign-in state. prepareClient checks them and sets them on the
 * one shared client before each call. postMessage posts to the blog named by the nickname stored
 * in the settings, which fetchNicknameAndSave saves.
 */
package by.obtevan.gifstory.social;

import android.content.Context;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;

import com.google.common.base.Preconditions;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.exceptions.JumblrException;
import com.tumblr.jumblr.types.PhotoPost;

import java.io.IOException;

import org.scribe.exceptions.OAuthException;

public class TumblrHelper {

    private Settings settings;

    /**
     * One client per helper, created with the app's consumer key and secret. The user token is set
     * on it later, in prepareClient.
     */
    private JumblrClient jumblrClient;

    public TumblrHelper(Context context) {
        settings = AppService.getSettings(context);
        String consumerKey = context.getString(R.string.tumblr_key);
        String consumerSecret = context.getString(R.string.tumblr_secret);
        jumblrClient = new JumblrClient(consumerKey, consumerSecret);
    }

    public boolean isAuthenticated() {
        return settings.areTumblrTokenAndSecretExist();
    }

    public void saveAuthenticationCredentials(String token, String secret) {
        settings.saveTumblrTokenAndSecret(token, secret);
    }

    public String fetchNicknameAndSave() throws SocialException {
        try {
            JumblrClient jumblrClient = prepareClient();
            // A network call made under the stored user token.
            String nickname = jumblrClient.user().getName();

            settings.saveTumblrNickname(nickname);
            return nickname;
        } catch (OAuthException e) {
            throw new SocialException("Error fetching nickname from Tumblr", e);
        }
    }

    public void postMessage(String message, String photoUrl, String sourceUrl) throws SocialException {
        Preconditions.checkNotNull(message, "Text must not be null!");
        Preconditions.checkNotNull(photoUrl, "photoUrl must not be null!");
        Preconditions.checkNotNull(message, "sourceUrl must not be null!");

        try {
            String blogName = settings.getTumblrNickname();
            JumblrClient jumblrClient = prepareClient();

            // newPost builds the post through reflection, which is where the
            // IllegalAccessException and InstantiationException caught below come from.
            PhotoPost post = jumblrClient.newPost(blogName, PhotoPost.class);
            // The caption puts the source URL on its first line and the message below it.
            post.setCaption(sourceUrl + "\n" + message);
            // The photo is given by its URL, and the post links back to the source URL.
            post.setSource(photoUrl);
            post.setLinkUrl(sourceUrl);

            post.save();
        } catch (IllegalAccessException e) {
            // Every failure type is wrapped the same way, with the message text included in the
            // error.
            throwSocialException(message, e);
        } catch (InstantiationException e) {
            throwSocialException(message, e);
        } catch (IOException e) {
            throwSocialException(message, e);
        } catch (JumblrException e) {
            throwSocialException(message, e);
        }
    }

    private void throwSocialException(String message, Exception e) throws SocialException {
        throw new SocialException(String.format("Error posting message '%s' to Tumblr", message), e);
    }

    /**
     * Throws before any request when the credentials are missing. Otherwise it reapplies the
     * stored token on every call, so a newly saved token takes effect on the shared client.
     */
    private JumblrClient prepareClient() throws SocialException {
        if(!isAuthenticated()) {
            throw new SocialException("User is not logged in Tumblr!");
        }
        jumblrClient.setToken(settings.getTumblrToken(), settings.getTumblrSecret());
        return jumblrClient;
    }

}
