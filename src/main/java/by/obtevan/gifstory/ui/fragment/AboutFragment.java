/*
 * Shows a remote about page in a WebView under an action bar titled with the about string, and
 * closes the hosting activity when the home (up) item is selected.
 */
package by.obtevan.gifstory.ui.fragment;

import android.webkit.WebView;

import by.obtevan.gifstory.R;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_about)
public class AboutFragment extends MessengerFragment {

    private static final String URL_ABOUT = "http://about.example/apps/gifstory-android/about/";

    @ViewById(R.id.aboutWebView)
    WebView webView;

    @AfterViews
    void onInjected() {
        setUpActionBar(R.string.about);
        webView.loadUrl(URL_ABOUT);
        int scale = getResources().getInteger(R.integer.about_web_browser_scale);
        // The initial zoom comes from an integer resource, so it can be set per screen
        // configuration.
        webView.setInitialScale(scale);
    }

    @OptionsItem(android.R.id.home)
    void onUpMenuItemSelected() {
        getActivity().finish();
    }

}
