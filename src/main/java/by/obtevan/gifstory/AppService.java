/*
 * Names the application-wide services and fetches them through Context.getSystemService, using
 * each constant's name as the service key. GifstoryApplication overrides getSystemService to
 * answer these keys, so every lookup reaches the same lazily built instance per service. The typed
 * helpers spare callers the casts, and the Fragment overloads go through the fragment's activity.
 */
package by.obtevan.gifstory;

import android.content.Context;
import android.support.v4.app.Fragment;

import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.gif.Downloader;
import by.obtevan.gifstory.gif.Uploader;
import by.obtevan.gifstory.transport.Messenger;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.utils.Enums;
import by.obtevan.gifstory.utils.NetworkObserver;

import java.util.Set;

public enum AppService {

    STORAGE,
    WEB_CLIENT,
    MESSENGER,
    SESSION,
    SETTINGS,
    DOWNLOADER,
    UPLOADER,
    NETWORK_OBSERVER;

    /**
     * Built once from values() when the enum loads; isAppServiceName checks against it so that
     * names which are not services fall through to the platform's own services.
     */
    private final static Set<String> NAMES = Enums.toNames(values());

    public static boolean isAppServiceName(String stringValue) {
        return NAMES.contains(stringValue);
    }

    public static WebClient getWebClient(Context context) {
        return get(context, WEB_CLIENT);
    }

    public static Messenger getMessenger(Context context) {
        return get(context, MESSENGER);
    }

    public static Storage getStorage(Context context) {
        return get(context, STORAGE);
    }

    /**
     * getActivity() is null while the fragment is not attached, so these Fragment overloads must
     * only be called on an attached fragment, or a NullPointerException follows.
     */
    public static Storage getStorage(Fragment fragment) {
        return getStorage(fragment.getActivity());
    }

    public static Session getSession(Context context) {
        return get(context, SESSION);
    }

    public static Session getSession(Fragment fragment) {
        return getSession(fragment.getActivity());
    }

    public static Settings getSettings(Fragment fragment) {
        return getSettings(fragment.getActivity());
    }

    public static Settings getSettings(Context context) {
        return get(context, SETTINGS);
    }

    public static Downloader getDownloader(Fragment fragment) {
        return getDownloader(fragment.getActivity());
    }

    public static Downloader getDownloader(Context context) {
        return get(context, DOWNLOADER);
    }

    public static Uploader getUploader(Fragment fragment) {
        return getUploader(fragment.getActivity());
    }

    public static Uploader getUploader(Context context) {
        return get(context, UPLOADER);
    }

    public static NetworkObserver getNetworkObserver(Context context) {
        return get(context, NETWORK_OBSERVER);
    }

    public static NetworkObserver getNetworkObserver(Fragment fragment) {
        return get(fragment.getActivity(), NETWORK_OBSERVER);
    }

    /**
     * The unchecked cast is resolved at the caller's assignment, so pairing a constant with the
     * wrong return type fails there with ClassCastException. Going through getApplicationContext
     * lets any Context, including an Activity, reach the application's services.
     */
    private static <T> T get(Context context, AppService appService) {
        return (T) context.getApplicationContext().getSystemService(appService.name());
    }
}
