/*
 * Stores the app's user preferences and account credentials in one SharedPreferences instance,
 * writing every change with its own commit. Login, Twitter, Facebook and Tumblr tokens and secrets
 * pass through the Encryptor before they are stored and are decrypted on read, while nicknames,
 * flags and counters are stored as plain values. The network mode is also cached in a field,
 * loaded once by the constructor and kept in step by saveNetworkMode, so that cleanPrivateInfo can
 * wipe every key and then write the mode back.
 */
package by.obtevan.gifstory;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.danikula.android.garden.utils.AndroidUtils;
import com.danikula.android.garden.utils.StringUtils;
import com.google.common.base.Preconditions;

import java.util.Date;

public class Settings {

    /**
     * Default for missing string values; decryptString and getGcmToken also return it in place of
     * absent data.
     */
    private static final String EMPTY_STRING = "";
    private static final String TOKEN = "token";
    private static final String MY_ID = "myId";
    private static final String RESTORES_COUNT = "restoresCount";
    private static final String IS_CAMERA_HOW_TO_SHOWN = "isCameraHowToShown";
    private static final String IS_FIRST_GIF = "isFirstGif";
    private static final String ARE_STORIES_PRIVATE = "areStoriesPrivate";
    private static final String TWITTER_NICKNAME = "twitterNickname";
    private static final String TWITTER_TOKEN = "twitterToken";
    private static final String TWITTER_SECRET = "twitterSecret";
    private static final String FACEBOOK_NICKNAME = "facebookNickname";
    private static final String FACEBOOK_TOKEN = "facebookToken";
    private static final String FACEBOOK_TOKEN_EXPIRATION = "facebookTokenExpiration";
    private static final String TUMBLR_NICKNAME = "tumblrNickname";
    private static final String TUMBLR_TOKEN = "tumblrToken";
    private static final String TUMBLR_SECRET = "tumblrSecret";
    private static final String NETWORK_MODE = "networkMode";
    /**
     * The stored key name differs from the constant's name, and saved values are read under this
     * key, so changing the string would lose them.
     */
    private static final String IS_SAVE_IN_GALLERY = "areStoriesStored";
    private static final String GCM_TOKEN = "gcmToken";
    private static final String APP_VERSION = "appVersion";

    private SharedPreferences preferences;
    /**
     * Cached copy of the stored network mode; cleanPrivateInfo relies on it to restore the mode
     * after clearing.
     */
    private NetworkMode networkMode;
    private Encryptor encryptor;

    /**
     * Both arguments are required, and checkNotNull throws NullPointerException on null. The cache
     * field is still null at this point, so getNetworkMode reads the stored name and that result
     * fills the cache.
     */
    public Settings(SharedPreferences preferences, Encryptor encryptor) {
        this.preferences = Preconditions.checkNotNull(preferences);
        this.encryptor = Preconditions.checkNotNull(encryptor);

        networkMode = getNetworkMode();
    }

    public boolean isCameraHowToShown() {
        return preferences.getBoolean(IS_CAMERA_HOW_TO_SHOWN, false);
    }

    public void setCameraHowToShown() {
        saveBoolean(IS_CAMERA_HOW_TO_SHOWN, true);
    }

    /**
     * Defaults to true, so the flag stays true until setFirstGifMade is called.
     */
    public boolean isFirstGif() {
        return preferences.getBoolean(IS_FIRST_GIF, true);
    }

    public void setFirstGifMade() {
        saveBoolean(IS_FIRST_GIF, false);
    }

    public void saveStoriesPrivate(boolean areStoriesPrivate) {
        saveBoolean(ARE_STORIES_PRIVATE, areStoriesPrivate);
    }

    public boolean areStoriesPrivate() {
        return preferences.getBoolean(ARE_STORIES_PRIVATE, false);
    }

    /**
     * Only the token is encrypted; the user id is stored as a plain long.
     */
    public void saveAuthenticationInfo(String token, long loggedInUserId) {
        encryptAndSave(TOKEN, token);

        saveLong(MY_ID, loggedInUserId);
    }

    /**
     * Clears every key, including flags such as isFirstGif and the GCM token, then writes the
     * cached network mode back, so the mode is the only setting that survives.
     */
    public void cleanPrivateInfo() {
        Editor editor = preferences.edit();

        editor.clear();

        editor.commit();

        saveNetworkMode(networkMode);
    }

    public String getToken() {
        return decryptString(TOKEN);
    }

    public long getMyId() {
        // Returns 0 when no id has been saved.
        return preferences.getLong(MY_ID, 0);
    }

    /**
     * Decrypts the token before testing it, unlike the Twitter and Tumblr checks, which test the
     * stored encrypted strings.
     */
    public boolean isTokenExist() {
        return !TextUtils.isEmpty(getToken());
    }

    public void saveRestoresCount(int restoresCount) {
        saveInt(RESTORES_COUNT, restoresCount);
    }

    public int getRestoresCount() {
        return preferences.getInt(RESTORES_COUNT, 0);
    }

    public void saveTwitterTokenAndSecret(String token, String secret) {
        encryptAndSave(TWITTER_TOKEN, token);
        encryptAndSave(TWITTER_SECRET, secret);
    }

    public String getTwitterToken() {
        return decryptString(TWITTER_TOKEN);
    }

    public String getTwitterSecret() {
        return decryptString(TWITTER_SECRET);
    }

    /**
     * Checks the raw stored values without decrypting them; true only when both token and secret
     * are non-empty.
     */
    public boolean areTwitterTokenAndSecretExist() {
        return !StringUtils.isAnyEmpty(getString(TWITTER_TOKEN), getString(TWITTER_SECRET));
    }

    public void saveTwitterNickname(String nickname) {
        saveString(TWITTER_NICKNAME, nickname);
    }

    public String getTwitterNickname() {
        return getString(TWITTER_NICKNAME);
    }

    /**
     * All three keys are removed in a single commit.
     */
    public void removeTwitterInfo() {
        remove(TWITTER_NICKNAME, TWITTER_SECRET, TWITTER_TOKEN);
    }

    /**
     * expiredAt must be non-null because getTime() is called on it; the nickname is stored
     * unencrypted.
     */
    public void saveFacebookInfo(String nickname, String token, Date expiredAt) {
        saveString(FACEBOOK_NICKNAME, nickname);

        encryptAndSave(FACEBOOK_TOKEN, token);
        saveLong(FACEBOOK_TOKEN_EXPIRATION, expiredAt.getTime());
    }

    public String getFacebookNickname() {
        return getString(FACEBOOK_NICKNAME);
    }

    public void removeFacebookInfo() {
        remove(FACEBOOK_TOKEN, FACEBOOK_TOKEN_EXPIRATION, FACEBOOK_NICKNAME);
    }

    public boolean isHasFacebookToken() {
        return !TextUtils.isEmpty(getString(FACEBOOK_TOKEN));
    }

    /**
     * A missing expiration reads as 0, so a token saved without one is never live. Example: an
     * expiration one second after now gives true, while any value at or before the current time
     * gives false.
     */
    public boolean isHasLiveFacebookToken() {
        long expiredAt = preferences.getLong(FACEBOOK_TOKEN_EXPIRATION, 0);

        return isHasFacebookToken() && expiredAt > System.currentTimeMillis();
    }

    public void saveTumblrTokenAndSecret(String token, String secret) {
        encryptAndSave(TUMBLR_TOKEN, token);
        encryptAndSave(TUMBLR_SECRET, secret);
    }

    public String getTumblrToken() {
        return decryptString(TUMBLR_TOKEN);
    }

    public String getTumblrSecret() {
        return decryptString(TUMBLR_SECRET);
    }

    public boolean areTumblrTokenAndSecretExist() {
        return !TextUtils.isEmpty(getString(TUMBLR_TOKEN)) && !TextUtils.isEmpty(getString(TUMBLR_SECRET));
    }

    public void saveTumblrNickname(String nickname) {
        saveString(TUMBLR_NICKNAME, nickname);
    }

    public String getTumblrNickname() {
        return getString(TUMBLR_NICKNAME);
    }

    public void removeTumblrInfo() {
        remove(TUMBLR_NICKNAME, TUMBLR_SECRET, TUMBLR_TOKEN);
    }

    /**
     * networkMode must be non-null because name() is called on it; the enum name is written first,
     * then the cache is updated so getNetworkMode returns it without reading preferences.
     */
    public void saveNetworkMode(NetworkMode networkMode) {
        saveString(NETWORK_MODE, networkMode.name());

        this.networkMode = networkMode;
    }

    /**
     * Falls back to the stored name, defaulting to AUTO, only while the cache is null; the
     * constructor fills the cache, so later calls return the cached value.
     */
    public NetworkMode getNetworkMode() {
        NetworkMode networkMode;

        if (this.networkMode != null) {
            networkMode = this.networkMode;
        } else {
            String name = preferences.getString(NETWORK_MODE, NetworkMode.AUTO.name());

            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            networkMode = NetworkMode.valueOf(name);
        }

        return networkMode;
    }

    /**
     * Defaults to true when the setting has never been saved.
     */
    public boolean isSaveInGallery() {
        return preferences.getBoolean(IS_SAVE_IN_GALLERY, true);
    }

    public void setSaveInGallery(boolean save) {
        saveBoolean(IS_SAVE_IN_GALLERY, save);
    }

    /**
     * Stores the token together with the current application version code in one commit, so
     * getGcmToken can later tell which version saved it.
     */
    public void saveGcmToken(Context context, String gcmToken) {
        Editor editor = preferences.edit();

        editor.putString(GCM_TOKEN, gcmToken);

        int versionCode = AndroidUtils.getApplicationVersionCode(context);

        editor.putInt(APP_VERSION, versionCode);

        editor.commit();
    }

    public String getGcmToken(Context context) {
        String gcmToken = getString(GCM_TOKEN);
        int appVersion = preferences.getInt(APP_VERSION, 0);

        int actualAppVersion = AndroidUtils.getApplicationVersionCode(context);

        // A token saved under a different version code counts as absent: saved with version 5 and
        // read with version 6, the result is the empty string. A missing APP_VERSION reads as 0.
        if (TextUtils.isEmpty(gcmToken) || appVersion != actualAppVersion) {
            gcmToken = EMPTY_STRING;
        }

        return gcmToken;
    }

    public boolean hasGcmToken(Context context) {
        return !TextUtils.isEmpty(getGcmToken(context));
    }

    /**
     * Collects all removals in one editor and writes them with a single commit.
     */
    private void remove(String... preferenceNames) {
        Editor editor = preferences.edit();

        for (String preferenceName : preferenceNames) {
            editor.remove(preferenceName);
        }

        editor.commit();
    }

    private void encryptAndSave(String preferenceName, String preferenceValue) {
        saveString(preferenceName, encryptor.encrypt(preferenceValue));
    }

    /**
     * A missing or empty stored value returns the empty string without calling the Encryptor, so
     * decrypt only receives non-empty input.
     */
    private String decryptString(String preferenceName) {
        String token = preferences.getString(preferenceName, EMPTY_STRING);

        if (TextUtils.isEmpty(token)) {
            token = EMPTY_STRING;
        } else {
            token = encryptor.decrypt(token);
        }

        return token;
    }

    private void saveInt(String name, int value) {
        Editor editor = preferences.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    /**
     * Each save helper opens a new editor and calls commit, which writes synchronously on the
     * calling thread.
     */
    private void saveString(String name, String value) {
        Editor editor = preferences.edit();
        editor.putString(name, value);
        editor.commit();
    }

    private void saveLong(String name, long value) {
        Editor editor = preferences.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    private void saveBoolean(String name, boolean value) {
        Editor editor = preferences.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    private String getString(String key) {
        return preferences.getString(key, EMPTY_STRING);
    }

    /**
     * Stored by name, so renaming a constant would make getNetworkMode's valueOf fail for values
     * already saved.
     */
    public static enum NetworkMode {
        AUTO, ALWAYS_LOAD, MANUAL;

        public boolean isAuto() {
            return this == AUTO;
        }

        public boolean isAlwaysLoad() {
            return this == ALWAYS_LOAD;
        }

        public boolean isManual() {
            return this == MANUAL;
        }
    }

}
