/*
 * Runs the OAuth flow for Tumblr. When an access token arrives, it stores the token, asks Tumblr
 * for the user's name on a background thread and closes the activity. Settings and the client must
 * exist before onAccessTokenFetched runs, so both are set in onViewCreated. A failed name lookup
 * removes the stored Tumblr data.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Settings;

import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.exceptions.JumblrException;

import org.scribe.builder.api.TumblrApi;

@EFragment
public class TumblrOAuthFragment extends OAuthFragment {

    private Settings settings;

    private JumblrClient jumblrClient;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        settings = AppService.getSettings(this);
        setUpActionBar(R.string.tumblr_auth_title);
        authenticate(R.string.tumblr_key, R.string.tumblr_secret, TumblrApi.class);
        jumblrClient = new JumblrClient(getString(R.string.tumblr_key), getString(R.string.tumblr_secret));
    }

    @Override
    protected void onAccessTokenFetched(String token, String secret) {
        settings.saveTumblrTokenAndSecret(token, secret);
        // The client needs the token before user() can run inside the task.
        jumblrClient.setToken(token, secret);
        new FetchNicknameTask().execute();
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

    private class FetchNicknameTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String name;
            try {
                name = jumblrClient.user().getName();
            } catch (JumblrException e) {
                Log.e(GifstoryApplication.LOG_TAG, "Error fetching Tumblr nickname", e);
                // Also drops the token saved just before, so a failed lookup leaves no partial
                // Tumblr login. The empty name tells onPostExecute to save nothing.
                settings.removeTumblrInfo();
                name = "";
            }
            return name;
        }

        @Override
        protected void onPostExecute(String nickname) {
            Log.i(GifstoryApplication.LOG_TAG, "Tumblr nickname is " + nickname);
            if (!TextUtils.isEmpty(nickname)) {
                settings.saveTumblrNickname(nickname);
            }
            // The activity closes whether or not a name was found.
            getActivity().finish();
        }
    }
}
