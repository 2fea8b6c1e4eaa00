/*
 * Hosts an OAuthFragment and takes the browser's redirect back through onNewIntent.
 * isAuthViaBrowserStep is kept in instance state; it is set when the browser opens and cleared
 * when the callback arrives. While it stays set, onStart finishes the activity. A callback with a
 * non-empty oauth_verifier passes the verifier to the fragment, and a callback without one
 * finishes the activity.
 */
package by.obtevan.gifstory.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.ui.fragment.account.OAuthFragment;

import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.InstanceState;

@EActivity
public class OAuthActivity extends BaseActivity {

    @InstanceState
    boolean isAuthViaBrowserStep;

    public static void startAuthentication(Context context, Class<? extends OAuthFragment> fragmentClass) {
        // Passes an empty bundle rather than null, so the fragment always has arguments.
        start(context, OAuthActivity_.class, fragmentClass, new Bundle());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final Uri uri = intent.getData();
        // Only data URIs with the gifstory-oauth scheme are handled; other new intents are
        // ignored.
        boolean isAuthentication = uri != null && uri.getScheme().equals("gifstory-oauth");
        if (isAuthentication) {
            isAuthViaBrowserStep = false;

            final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            final boolean isUserAllowToUseAccount = !TextUtils.isEmpty(oauthVerifier);
            if (isUserAllowToUseAccount) {
                Log.i(GifstoryApplication.LOG_TAG, String.format("Callback received : '%s'. Retrieving Access Token...", uri));

                Fragment contentFragment = getContentFragment();
                ((OAuthFragment) contentFragment).onOAuthVerifierObtained(oauthVerifier);

            } else {
                finish();
            }
        }
    }

    public void onBrowserStarted() {
        isAuthViaBrowserStep = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Finishes when the activity starts again while the browser step is still marked.
        if (isAuthViaBrowserStep) {
            finish();
        }
    }

}
