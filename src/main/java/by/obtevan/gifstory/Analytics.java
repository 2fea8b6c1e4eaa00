/*
 * Gathers the app's analytics calls behind static methods that either reach Flurry directly or
 * post events. Flurry sessions and timed events go straight to FlurryAgent. Plain and
 * one-parameter events are wrapped in an AnalyticsEvent and posted sticky on the default EventBus,
 * and logEvent is the method that turns such an event into a Flurry call. Two shared static flags
 * steer everything: isDebug suppresses sessions, posting and timed events, and isLogEnabled
 * controls Flurry's own logging plus a debug log line in logEvent. Until setDebug runs, both flags
 * are false, so events are reported and logging is off.
 */
package by.obtevan.gifstory;

import android.app.Activity;
import android.util.Log;

import by.obtevan.gifstory.event.AnalyticsEvent;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.Maps;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class Analytics {

    private static boolean isDebug = false;
    private static boolean isLogEnabled = false;

    static {
        // Runs when the class loads, so Flurry's logging is switched off from the start until
        // setDebug passes a different flag.
        setLogging(isLogEnabled);
    }

    /**
     * Only isDebug is stored directly; the logging flag goes through setLogging so FlurryAgent's
     * settings stay in step with the field.
     */
    public static void setDebug(boolean isDebug, boolean isLogEnabled) {
        Analytics.isDebug = isDebug;
        setLogging(isLogEnabled);
    }

    public static void startSession(Activity activity) {
        if (!isDebug) {
            FlurryAgent.onStartSession(activity, activity.getString(R.string.flurry_api_key));
        }
    }

    public static void endSession(Activity activity) {
        if (!isDebug) {
            FlurryAgent.onEndSession(activity);
        }
    }

    /**
     * Unlike the track methods, this does not check isDebug, so an event handed in here reaches
     * Flurry even in debug mode. The parameter map is sent only when the event reports that it has
     * params.
     */
    public static void logEvent(AnalyticsEvent event) {
        if (isLogEnabled) {
            Log.d(GifstoryApplication.LOG_TAG, "Track Flurry event: " + event);
        }

        if (event.isHasParams()) {
            FlurryAgent.logEvent(event.getId(), event.getParams());
        } else {
            FlurryAgent.logEvent(event.getId());
        }
    }

    public static void trackGuestLogin() {
        trackLogin("guest");
    }

    public static void trackFacebookLogin() {
        trackLogin("facebook");
    }

    public static void trackEmailLogin() {
        trackLogin("email");
    }

    private static void trackLogin(String type) {
        trackEvent("userLogin", "type", type);
    }

    public static void trackUserPersonalized() {
        trackEvent("userPersonalized");
    }

    public static void trackSignUp() {
        trackEvent("userTotal");
    }

    public static void trackGifDownloaded() {
        trackEvent("gifsDownloaded");
    }

    public static void trackGifsFailedToDownload() {
        trackEvent("gifsFailedToDownload");
    }

    public static void trackGifsUploaded() {
        trackEvent("gifsUploaded");
    }

    public static void trackGifsFailedToUpload() {
        trackEvent("gifsFailedToUpload");
    }

    public static void startTrackGifUploadTime() {
        startTimedEvent("gifsUploadTime");
    }

    public static void endTrackGifUploadTime() {
        endTimedEvent("gifsUploadTime");
    }

    public static void startTrackGifDownloadTime() {
        startTimedEvent("gifsDownloadTime");
    }

    public static void endTrackGifDownloadTime() {
        endTimedEvent("gifsDownloadTime");
    }

    public static void trackGifForwardMode() {
        trackGifMode("forward");
    }

    public static void trackGifBackwardMode() {
        trackGifMode("backward");
    }

    public static void trackGifPingPongMode() {
        trackGifMode("pingpong");
    }

    private static void trackGifMode(String mode) {
        trackEvent("gifsMode", "mode", mode);
    }

    public static void trackFilter(String filterName) {
        trackEvent("gifsFilters", "filter", filterName);
    }

    public static void trackGifSharedEmail() {
        trackGifShared("email");
    }

    public static void trackGifSharedFacebook() {
        trackGifShared("facebook");
    }

    public static void trackGifSharedTwitter() {
        trackGifShared("twitter");
    }

    public static void trackGifSharedTumblr() {
        trackGifShared("tumblr");
    }

    public static void trackGifSharedGooglePlus() {
        trackGifShared("g+");
    }

    /**
     * Example: trackGifSharedGooglePlus ends up as event gifsShared with the single parameter
     * where = g+.
     */
    private static void trackGifShared(String where) {
        trackEvent("gifsShared", "where", where);
    }

    public static void trackNetworkSettingsAuto() {
        trackNetworkSettings("auto");
    }

    public static void trackNetworkSettingsAlways() {
        trackNetworkSettings("always");
    }

    public static void trackNetworkSettingsManual() {
        trackNetworkSettings("manual");
    }

    private static void trackNetworkSettings(String mode) {
        trackEvent("settingsNetwork", "mode", mode);
    }

    /**
     * Posting sticky keeps the last AnalyticsEvent on the bus, so a subscriber that registers
     * later still receives it; in debug mode nothing is posted.
     */
    private static void trackEvent(String eventId) {
        if (!isDebug) {
            EventBus.getDefault().postSticky(new AnalyticsEvent(eventId));
        }
    }

    /**
     * Builds a one-entry map; for example trackFilter("sepia") posts gifsFilters with {filter:
     * sepia}.
     */
    private static void trackEvent(String eventId, String paramName, String paramValue) {
        if (!isDebug) {
            Map<String, String> params = Maps.newHashMap();
            params.put(paramName, paramValue);
            EventBus.getDefault().postSticky(new AnalyticsEvent(eventId, params));
        }
    }

    /**
     * Starts a Flurry timed event under eventId, which keeps running until endTimedEvent is called
     * with the same id; that is why each start and end pair above shares its string.
     */
    private static void startTimedEvent(String eventId) {
        if (!isDebug) {
            FlurryAgent.logEvent(eventId, true);
        }
    }

    private static void endTimedEvent(String eventId) {
        if (!isDebug) {
            FlurryAgent.endTimedEvent(eventId);
        }
    }

    private static void setLogging(boolean isLogEnabled) {
        Analytics.isLogEnabled = isLogEnabled;
        FlurryAgent.setLogEnabled(isLogEnabled);
        FlurryAgent.setLogEvents(isLogEnabled);
        // The log level is raised to verbose only when enabling; turning logging off leaves the
        // level as it was.
        if (isLogEnabled) {
            FlurryAgent.setLogLevel(Log.VERBOSE);
        }
    }
}
