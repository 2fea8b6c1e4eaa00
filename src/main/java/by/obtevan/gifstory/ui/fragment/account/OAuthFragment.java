/*
 * Runs an OAuth 1 sign-in with the Scribe library, leaving subclasses to supply keys and consume
 * the result. authenticate builds the service and fetches a request token on a background task.
 * That token is stored, the provider's authorization page opens in a browser, and OAuthActivity is
 * notified. Once a verifier arrives through onOAuthVerifierObtained, a second task trades the
 * stored request token and verifier for an access token and hands its token and secret to
 * onAccessTokenFetched. Because oAuthService and requestToken are set in that order, authenticate
 * must finish its first step before a verifier is passed in. Any failure finishes the activity.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.ui.OAuthActivity;
import by.obtevan.gifstory.ui.fragment.MessengerFragment;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public abstract class OAuthFragment extends MessengerFragment {

	/**
	 * The provider sends the browser back to this custom-scheme URL after the user authorizes, so
	 * the app rather than a web page receives the verifier.
	 */
	public static final String OAUTH_CALLBACK_SCHEME = "gifstory-oauth";
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://callback";

	/**
	 * Shared by both background tasks; null until authenticate runs, and requestToken stays null
	 * until the first task succeeds.
	 */
	private OAuthService oAuthService;
	private Token requestToken;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The screen is only a progress indicator while the browser and network steps run. It is
		// inflated with a null parent, so it takes no layout params from the container.
		return inflater.inflate(R.layout.just_progress, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enforced early because onRequestTokenFetched casts the activity to OAuthActivity; any
		// other host would fail there instead.
		if (!(getActivity() instanceof OAuthActivity)) {
			throw new IllegalStateException("This fragment can be used only with OAuthActivity!");
		}
	}

	/**
	 * Takes string resource ids for the consumer key and secret plus a Scribe Api class that
	 * selects the provider's endpoints.
	 */
	protected void authenticate(int apiKeyStringId, int secretKeyStringId, Class<? extends Api> provider) {
		oAuthService = new ServiceBuilder().provider(provider).apiKey(
				getString(apiKeyStringId)).apiSecret(getString(secretKeyStringId)).callback(
				OAUTH_CALLBACK_URL).build();

		Log.i(GifstoryApplication.LOG_TAG, "Starting task to retrieve request token.");
		new OAuthRequestTokenTask().execute();

	}

	private void onRequestTokenFetched(Token requestToken) {
		// We have the request token, we must confirm it with the user
		this.requestToken = requestToken;

		// The URL where the user must be redirected to
		final String url = oAuthService.getAuthorizationUrl(requestToken);

		Log.i(GifstoryApplication.LOG_TAG, "Popping a browser with the authorize URL : " + url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		// NO_HISTORY keeps the browser page out of the back stack once the user leaves it, so Back
		// does not return to the authorization page.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);

		((OAuthActivity) getActivity()).onBrowserStarted();
	
	}

	/**
	 * Receives the access token string and that token's secret.
	 */
	protected abstract void onAccessTokenFetched(String accessToken, String apiSecret);

	private class OAuthRequestTokenTask extends AsyncTask<Void, Void, Token> {

		@Override
		protected Token doInBackground(final Void... params) {
			try {
				Log.i(GifstoryApplication.LOG_TAG, "Retrieving request token from provider");
				// An OAuthException becomes a null result, which onPostExecute treats as failure.
				return oAuthService.getRequestToken();
			} catch (OAuthException OAE) {
				Log.e(GifstoryApplication.LOG_TAG, "Error during OAuth retrieve request token", OAE);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Token requestToken) {
			// If the fragment was detached while the task ran, the result is dropped, since
			// getActivity would no longer be usable.
			if (isAdded()) {
				if (requestToken == null) {
					onError();
				} else {
					onRequestTokenFetched(requestToken);
				}
			}
		}

	};

	public void onOAuthVerifierObtained(String oauthVerifier) {
		// Relies on requestToken and oAuthService from the earlier steps.
		new FetchAccessTokenTask().execute(oauthVerifier);
	}

	private class FetchAccessTokenTask extends AsyncTask<String, Void, Token> {

		@Override
		protected Token doInBackground(final String... params) {
			Token accessToken = null;
			try {
				final String oauthVerifier = params[0];
				final Verifier v = new Verifier(oauthVerifier);
				accessToken = oAuthService.getAccessToken(requestToken, v);
			} catch (OAuthException OAE) {
				Log.e(GifstoryApplication.LOG_TAG, "OAuth - Access Token Retrieval Error", OAE);
			}

			return accessToken;
		}

		@Override
		protected void onPostExecute(Token accessToken) {
			if (isAdded()) {
				if (accessToken != null) {
					onAccessTokenFetched(accessToken.getToken(), accessToken.getSecret());
				} else {
					onError();
				}
			}
		}

	}

	/**
	 * Every failure path ends here and simply closes the activity.
	 */
	private void onError() {
		getActivity().finish();
	}

}
