/*
 * Runs the OAuth flow for Twitter and stores the resulting token and secret through TwitterHelper.
 * It then fetches the nickname on a background thread and closes the activity. The helper is
 * created in onViewCreated, so it exists before onAccessTokenFetched uses it.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.social.SocialException;
import by.obtevan.gifstory.social.TwitterHelper;

import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;

import org.scribe.builder.api.TwitterApi;

@EFragment
public class TwitterOAuthFragment extends OAuthFragment {

    private TwitterHelper twitterHelper;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        twitterHelper = new TwitterHelper(getActivity());
        setUpActionBar(R.string.twitter_auth_title);
        authenticate(R.string.twitter_key, R.string.twitter_secret, TwitterApi.class);
    }

    @Override
    protected void onAccessTokenFetched(String token, String secret) {
        // Credentials are saved first and stay saved even if the nickname lookup fails later.
        twitterHelper.saveAuthenticationCredentials(token, secret);
        new FetchNicknameTask().execute();
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

    private class FetchNicknameTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String nickname;
            try {
                nickname = twitterHelper.fetchNicknameAndSave();
            } catch (SocialException e) {
                Log.e(GifstoryApplication.LOG_TAG, "Error fetching twitter nickname", e);
                // Unlike the Tumblr flow, a failure keeps the saved credentials. The empty string
                // only shows up in the log.
                nickname = "";
            }
            return nickname;
        }

        @Override
        protected void onPostExecute(String nickname) {
            Log.i(GifstoryApplication.LOG_TAG, "Twitter nickname is " + nickname);
            // Finishes whatever the nickname is; this class does nothing else with it.
            getActivity().finish();
        }
    }
}
