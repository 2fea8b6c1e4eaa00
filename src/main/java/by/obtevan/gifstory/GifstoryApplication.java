/*
 * Owns the app's shared services and hands them out by name. getSystemService maps AppService
 * names to lazily built singletons and passes every other name to the platform. Each getter
 * creates its object on first use while holding the application's monitor; Java monitors are
 * reentrant, so getters that call others, such as getSession reading settings and storage, do not
 * block themselves. onCreate builds the uploader eagerly and configures image loading and
 * analytics. logout clears login state across settings, web client, session, storage, uploads and
 * the Facebook session.
 */
package by.obtevan.gifstory;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.gif.Downloader;
import by.obtevan.gifstory.gif.Uploader;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.Messenger;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.utils.ImageHelper;
import by.obtevan.gifstory.utils.NetworkObserver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Optional;

public class GifstoryApplication extends Application {

    public static final String LOG_TAG = "gifstory";

    private WebClient webClient;
    private NetworkObserver networkObserver;
    private Storage storage;
    private Downloader downloader;
    private Messenger messenger;
    private Uploader uploader;
    private Session session;
    private Settings settings;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here rather than on first lookup, so the uploader exists from application start.
        uploader = getUploader();

        ImageHelper.initImageLoader(this);

        // The analytics flags are set here, before any activity can start a Flurry session.
        Analytics.setDebug(BuildConfig.DEBUG, getResources().getBoolean(R.bool.flurry_log_enabled));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // The restore count lives in the Session in memory and is saved here and at each screen's
        // pause, so the next Session starts from it.
        int restoresCount = getSession().getRestoresCount();
        getSettings().saveRestoresCount(restoresCount);

        GoogleCloudMessaging.getInstance(this).close();
    }

    @Override
    public Object getSystemService(String name) {
        // Names that are not AppService constants go to the platform, so valueOf below only
        // receives valid names and cannot throw.
        if (!AppService.isAppServiceName(name)) {
            return super.getSystemService(name);
        }

        AppService appService = AppService.valueOf(name);

        switch (appService) {
            case WEB_CLIENT:
                return getWebClient();
            case MESSENGER:
                return getMessenger();
            case STORAGE:
                return getStorage();
            case SESSION:
                return getSession();
            case SETTINGS:
                return getSettings();
            case DOWNLOADER:
                return getDownloader();
            case UPLOADER:
                return getUploader();
            case NETWORK_OBSERVER:
                return getNetworkObserver();
            default:
                // Reached only by a constant that has no case above.
                throw new IllegalArgumentException("Undefined service " + appService);
        }
    }

    public static GifstoryApplication get(Context context) {
        // The cast throws ClassCastException if the application context is not this class.
        return (GifstoryApplication) context.getApplicationContext();
    }

    public static void logout(Context context) {
        get(context).logout();
    }

    /**
     * Alongside clearing the stored info, the web client's token is blanked and the in-memory
     * session is reset, so requests after logout carry no old token. If Facebook has no active
     * session, a new one is created just so closeAndClearTokenInformation can wipe any cached
     * token.
     */
    public void logout() {
        getSettings().cleanPrivateInfo();
        getWebClient().setToken("");
        getSession().logout();
        getStorage().cleanAsynk();
        getUploader().cancelAllUploadings();

        com.facebook.Session activeSession = com.facebook.Session.getActiveSession() == null
                ? new com.facebook.Session(this)
                : com.facebook.Session.getActiveSession();
        activeSession.closeAndClearTokenInformation();
    }

    private synchronized WebClient getWebClient() {
        if (webClient == null) {
            String apiKey = getString(R.string.gifstory_api_key);
            boolean isUseDebugServer = getResources().getBoolean(R.bool.use_debug_database_on_server);
            boolean isUseProdServer = getResources().getBoolean(R.bool.use_prod_server);
            webClient = new WebClient(apiKey, BuildConfig.DEBUG, isUseDebugServer, isUseProdServer);
            // Restores the saved token so a restarted app stays authenticated; an empty or null
            // token leaves the client without one.
            String sessionToken = getSettings().getToken();
            if (!TextUtils.isEmpty(sessionToken)) {
                webClient.setToken(sessionToken);
            }
        }
        return webClient;
    }

    private synchronized Storage getStorage() {
        if (storage == null) {
            storage = new Storage(this);
        }
        return storage;
    }

    private synchronized NetworkObserver getNetworkObserver() {
        if (networkObserver == null) {
            networkObserver = new NetworkObserver(this);
        }
        return networkObserver;
    }

    private synchronized Downloader getDownloader() {
        if (downloader == null) {
            downloader = new Downloader(this);
        }
        return downloader;
    }

    private synchronized Uploader getUploader() {
        if (uploader == null) {
            uploader = new Uploader(this);
        }
        return uploader;
    }

    private synchronized Settings getSettings() {
        if (settings == null) {
            // Settings gets an Encryptor keyed from the raw key resource, along with the default
            // shared preferences.
            Encryptor encryptor = new Encryptor(getResources().openRawResource(R.raw.key));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            settings = new Settings(preferences, encryptor);
        }
        return settings;
    }

    private synchronized Session getSession() {
        if (session == null) {
            Optional<User> optionalLoggedInUser = getLoggedInUser();
            boolean isTokenExist = getSettings().isTokenExist();
            boolean isUserInfoExist = optionalLoggedInUser.isPresent();
            // A session counts as logged in only when there is both a saved token and a stored
            // user. For example, a user id in settings with no token still gives a not-logged-in
            // session. Either way the saved restores count carries over.
            if (isTokenExist && isUserInfoExist) {
                User loggedInUser = optionalLoggedInUser.get();
                session = new Session(getSettings().getRestoresCount(), loggedInUser);
            } else {
                session = new Session(getSettings().getRestoresCount());
            }
        }
        return session;
    }

    private Optional<User> getLoggedInUser() {
        long myId = getSettings().getMyId();
        // An id of zero or below means there is no saved user, so storage is not queried.
        boolean isExistedUser = myId > 0;
        return isExistedUser
                ? getStorage().getUser(myId)
                : Optional.<User>absent();
    }

    private synchronized Messenger getMessenger() {
        if (messenger == null) {
            messenger = new Messenger(this);
        }
        return messenger;
    }
}
