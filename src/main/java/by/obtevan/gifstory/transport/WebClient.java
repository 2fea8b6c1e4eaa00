/*
 * Wraps a versioned HTTP JSON API as typed calls, each turning its arguments into a path (often
 * with per-page and offset segments) and a parameter map or multipart body, then handing the
 * request to GoogleHttpClient with the Jackson parser to get a response object. Every request
 * carries the API key. Calls that act as the signed-in user also carry the token stored by
 * setToken, so setToken must run before any of them. When the debug-database flag is set, a fixed
 * testdb query parameter is appended to every URL. The endpoint and flags are fixed at
 * construction; only the token changes afterwards.
 */
package by.obtevan.gifstory.transport;

import android.text.TextUtils;

import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.response.AnonymousResponse;
import by.obtevan.gifstory.transport.response.AuthorizationResponse;
import by.obtevan.gifstory.transport.response.BooleanResponse;
import by.obtevan.gifstory.transport.response.CommentsResponse;
import by.obtevan.gifstory.transport.response.LinkedUsersResponse;
import by.obtevan.gifstory.transport.response.PhotoLikesResponse;
import by.obtevan.gifstory.transport.response.PhotoResponse;
import by.obtevan.gifstory.transport.response.PhotosResponse;
import by.obtevan.gifstory.transport.response.Response;
import by.obtevan.gifstory.transport.response.TimelineResponse;
import by.obtevan.gifstory.transport.response.UserResponse;

import com.danikula.android.garden.io.IoUtils;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebClient {

    private static final String PROD_SERVER_ENDPOINT = "http://api.example:8080/1.2/";
    private static final String TEST_SERVER_ENDPOINT = "http://dev.example:8080/api/1.2/";

    public static final String TOKEN_PARAM_NAME = "token";
    public static final String API_KEY_PARAM_NAME = "apikey";
    public static final String DEBUG_DB_PARAM_NAME = "testdb";
    public static final String DEBUG_DB_PARAM_VALUE = "gifs_ci";

    private final String apiKey;
    private final boolean useDebugServerDatabase;
    private final GoogleHttpClient httpClient;
    private final String endpoint;
    /**
     * The only mutable field; it stays null until setToken is called, and invokePostWithToken
     * refuses to run while it is null.
     */
    private String authToken;

    /**
     * The isProductionServer flag only picks between the two base URLs, which every path below is
     * appended to.
     */
    public WebClient(String apiKey, boolean logTraffic, boolean useDebugServerDatabase, boolean isProductionServer) {
        this.apiKey = Preconditions.checkNotNull(apiKey, "API key must not be null!");
        this.httpClient = new GoogleHttpClient();
        this.useDebugServerDatabase = useDebugServerDatabase;
        this.endpoint = isProductionServer ? PROD_SERVER_ENDPOINT : TEST_SERVER_ENDPOINT;

        // The logger is looked up by HttpTransport's class name, so setting it to CONFIG and
        // adding a TrafficLogger handler routes whatever that transport logs at that level through
        // the handler.
        if (logTraffic) {
            Logger logger = Logger.getLogger(HttpTransport.class.getName());
            logger.setLevel(Level.CONFIG);
            logger.addHandler(new TrafficLogger());
        }
    }

    public void setToken(String authToken) {
        // A null token fails here straight away rather than at the first request that needs it.
        this.authToken = Preconditions.checkNotNull(authToken, "Token must not be null!");
    }

    /**
     * Builds a path such as photo/likeds/5/20/40?auth_id=7. Because the path already holds a '?',
     * invokeGet joins the API key with '&'.
     */
    public PhotosResponse getLikedByUserPhotos(long requestedAccountId, int perPage, int offset, long authAccountId) throws TransportException {
        String uri = String.format("photo/likeds/%d/%d/%d?auth_id=%d", requestedAccountId, perPage, offset, authAccountId);
        return invokeGet(uri, PhotosResponse.class);
    }

    public PhotosResponse getUserPhotos(long accountId, int perPage, int offset, long authAccountId) throws TransportException {
        String uri = String.format("photo/list/%d/%d/%d?auth_id=%d", accountId, perPage, offset, authAccountId);
        return invokeGet(uri, PhotosResponse.class);
    }

    public Response signUp(String email, String nickName, String password) throws TransportException {
        // The nickname is optional: null or empty leaves the key out entirely instead of sending
        // an empty value.
        Map<String, String> params = newParams("email", email, "password", password);
        if (!TextUtils.isEmpty(nickName)) {
            params.put("nickname", nickName);
        }
        return invokePost("user/create", params, Response.class);
    }

    /**
     * Sent without a token. The AuthorizationResponse is what the caller reads to get one.
     */
    public AuthorizationResponse signIn(String login, String password) throws TransportException {
        Map<String, String> params = newParams("login", login, "password", password);
        return invokePost("session/login", params, AuthorizationResponse.class);
    }

    public Response unlinkFacebook() throws TransportException {
        // The map from newParams() is empty but mutable, so invokePostWithToken can add the token
        // and invokePost can add the API key.
        return invokePostWithToken("oaccount/unlink/facebook", newParams(), Response.class);
    }

    public AuthorizationResponse authorizeByFacebook(String facebookToken) throws TransportException {
        // This uses the same "token" key that signed-in calls use for the session token. It goes
        // through plain invokePost, so no session token is put in to replace it.
        Map<String, String> params = newParams("token", facebookToken);
        return invokePost("oaccount/verify/facebook/desc", params, AuthorizationResponse.class);
    }

    public AuthorizationResponse authorizeByTwitter(String twitterToken, String twitterSecret, String overifier) throws TransportException {
        Map<String, String> params = newParams("token", twitterToken, "secret", twitterSecret, "overifier", overifier);
        return invokePost("oaccount/verify/twitter/desc", params, AuthorizationResponse.class);
    }

    public Response mergeWithFacebook(String facebookToken) throws TransportException {
        // The external token goes under "otoken" because invokePostWithToken puts the session
        // token under "token", which would overwrite a value stored under that key.
        return invokePostWithToken("oaccount/merge/facebook/desc", newParams("otoken", facebookToken), Response.class);
    }

    public Response mergeWithTwitter(String twitterToken, String twitterSecret, String overifier) throws TransportException {
        Map<String, String> params = newParams("otoken", twitterToken, "secret", twitterSecret, "overifier", overifier);
        return invokePostWithToken("oaccount/merge/twitter/desc", params, Response.class);
    }

    /**
     * Multipart upload, so the token and API key are written as form fields of the body rather
     * than by invokePost. The debug parameter, when enabled, still goes on the URL. The GIF file
     * is streamed through ProgressAwareFileContent, which reports progress to the listener and
     * checks the cancel condition.
     */
    public PhotoResponse uploadPhoto(File file, String hashtag, IoUtils.ProgressListener progressListener, IoUtils.CancelCondition cancelCondition) throws TransportException {
        // The request is built with an empty parameter map because setToRequest then puts the
        // multipart body on it.
        String url = endpoint + appendDebugDbParam("photo/create");
        HttpRequest request = httpClient.newPostRequest(url, newParams());
        new MultiPartContentBuilder().
                param(TOKEN_PARAM_NAME, authToken).
                param(API_KEY_PARAM_NAME, apiKey).
                param("caption", hashtag).
                attach("photo_file", new ProgressAwareFileContent(file, "image/gif", progressListener, cancelCondition)).
                setToRequest(request);
        return httpClient.invoke(request, GoogleHttpClient.JACKSON_PARSER, PhotoResponse.class);
    }

    public Response postComment(long photoId, String body) throws TransportException {
        Map<String, String> params = newParams("photo", String.valueOf(photoId), "body", body);
        return invokePostWithToken("comment/create", params, Response.class);
    }

    public CommentsResponse getPhotoComments(long photoId, int perPage, int offset) throws TransportException {
        String uri = String.format("comment/get/%d/%d/%d", photoId, perPage, offset);
        return invokeGet(uri, CommentsResponse.class);
    }

    public Response deleteComment(long commentId) throws TransportException {
        // appendToUri concatenates the id onto the path, giving comment/bad/42 for id 42.
        return invokePostWithToken(appendToUri("comment/bad/", commentId), Response.class);
    }

    public UserResponse getUserById(long userId, long authAccountId, boolean privateData) throws TransportException {
        // With privateData set, the current token is added to the query, for example
        // user/5?auth_id=7&token=..., and then invokeGet appends the API key after it.
        String uri = String.format("user/%d?auth_id=%d", userId, authAccountId);
        if (privateData) {
            uri += String.format("&token=%s", authToken);
        }
        return invokeGet(uri, UserResponse.class);
    }

    public UserResponse getUserByNickname(String nickname) throws TransportException {
        return invokeGet(appendToUri("user/get/nickname/", nickname), UserResponse.class);
    }

    public LinkedUsersResponse getFollowers(long userId, long authId, int perPage, int offset) throws TransportException {
        String uri = String.format("follower/get/%d/%d/%d?auth_id=%d", userId, perPage, offset, authId);
        return invokeGet(uri, LinkedUsersResponse.class);
    }

    public LinkedUsersResponse getFollowings(long userId, long authId, int perPage, int offset) throws TransportException {
        String uri = String.format("following/get/%d/%d/%d?auth_id=%d", userId, perPage, offset, authId);
        return invokeGet(uri, LinkedUsersResponse.class);
    }

    public Response follow(long userId) throws TransportException {
        Map<String, String> params = newParams("friendship", String.valueOf(userId));
        return invokePostWithToken("friendship/create", params, Response.class);
    }

    public Response unfollow(long userId) throws TransportException {
        // Unfollowing uses the id in the path, while follow sends it as the "friendship" form
        // value.
        return invokePostWithToken(appendToUri("friendship/delete/", userId), Response.class);
    }

    public PhotoResponse getPhoto(long photoId, long authId) throws TransportException {
        String uri = String.format("photo/one/%d?auth_id=%d", photoId, authId);
        // The true flag makes invokeGet add the token as a query parameter after the API key and
        // the optional debug parameter.
        return invokeGet(uri, PhotoResponse.class, true);
    }

    public Response setPhotoAccess(boolean isPrivateAccess) throws TransportException {
        // Only two values are ever sent: private when the flag is true and public otherwise.
        Map<String, String> params = newParams("access", isPrivateAccess ? "private" : "public");
        return invokePostWithToken("user/access_mode", params, Response.class);
    }

    public PhotoLikesResponse getPhotoLikes(long photoId, int perPage) throws TransportException {
        String uri = String.format("photo/users_who_liked/%d/%d", photoId, perPage);
        return invokeGet(uri, PhotoLikesResponse.class);
    }

    public Response deleteMyPhoto(long photoId) throws TransportException {
        return invokePostWithToken(appendToUri("photo/bad/", photoId), Response.class);
    }

    /**
     * This read is a POST because the token must go in the form body. With reset, the path gains
     * ?reset=on, so a debug parameter is joined with '&'.
     */
    public TimelineResponse getTimeline(long userId, int perPage, boolean reset) throws TransportException {
        String uri = String.format("timeline/flat_next/%d/%d", userId, perPage);
        if (reset) {
            uri += "?reset=on";
        }
        return invokePostWithToken(uri, TimelineResponse.class);
    }

    public PhotosResponse getFeed(long userId, int perPage, int offset, long authId) throws TransportException {
        String uri = String.format("feed/get/%d/%d/%d?auth_id=%s", userId, perPage, offset, authId);
        return invokeGet(uri, PhotosResponse.class);
    }

    public AnonymousResponse createAnonymous() throws TransportException {
        return invokePost("user/create_anonymous", AnonymousResponse.class);
    }

    public UserResponse personalize(String login, String password) throws TransportException {
        Map<String, String> params = newParams("email", login, "newpassword", password);
        return invokePostWithToken("user/personalize", params, UserResponse.class);
    }

    public Response like(long photoId) throws TransportException {
        return invokePostWithToken(appendToUri("photo/like/", photoId), Response.class);
    }

    public Response unlike(long photoId) throws TransportException {
        return invokePostWithToken(appendToUri("photo/unlike/", photoId), Response.class);
    }

    public BooleanResponse recoverPassword(String email) throws TransportException {
        return invokePost("session/forgotten", newParams("login", email), BooleanResponse.class);
    }

    public PhotosResponse getFeaturesPhotos(String sortBy, int perPage, int offset, long authId) throws TransportException {
        String uri = String.format("photo/explore/%s/%d/%d?auth_id=%d", sortBy, perPage, offset, authId);
        return invokeGet(uri, PhotosResponse.class);
    }

    public PhotosResponse getFeaturesPhotosSortedByDate(int perPage, int offset, long authId) throws TransportException {
        // Fixes the sort segment to "date", producing photo/explore/date/20/0?auth_id=7 for 20 per
        // page from offset 0.
        return getFeaturesPhotos("date", perPage, offset, authId);
    }

    /**
     * Same multipart pattern as uploadPhoto, but the avatar is attached as a plain JPEG file with
     * no progress or cancel hooks. Every profile field from the User object is written as its own
     * form field.
     */
    public UserResponse editProfile(User user, File avatar) throws TransportException {
        String url = endpoint + appendDebugDbParam("user/edit");
        HttpRequest request = httpClient.newPostRequest(url, newParams());
        new MultiPartContentBuilder().
                param(TOKEN_PARAM_NAME, authToken).
                param(API_KEY_PARAM_NAME, apiKey).
                param("firstname", user.getFirstName()).
                param("nickname", user.getNickName()).
                param("website", user.getWebsite()).
                param("citystate", user.getCityState()).
                param("country", user.getCountry()).
                param("bio", user.getBio()).
                param("sex", user.getSex()).
                param("birthday", user.getBirthday(), true).
                param("phone", user.getPhone()).
                param("email", user.getEmail()).
                attach("avatar", avatar, "image/jpeg").
                        setToRequest(request);
        return httpClient.invoke(request, GoogleHttpClient.JACKSON_PARSER, UserResponse.class);
    }

    public Response changePassword(String oldPassword, String newPassword) throws TransportException {
        // The old password is only sent when it is non-empty. changePassword, registerGcmToken and
        // editProfile all post to the same user/edit path and differ only in the fields they send.
        Map<String, String> params = newParams("newpassword", newPassword);
        if (!TextUtils.isEmpty(oldPassword)) {
            params.put("oldpassword", oldPassword);
        }
        return invokePostWithToken("user/edit", params, Response.class);
    }

    public Response registerGcmToken(String token) throws TransportException {
        return invokePostWithToken("user/edit", newParams("gcm_token", token), Response.class);
    }

    public LinkedUsersResponse findFacebookFriends(long userId, int perPage, int offset, String facebookToken) throws TransportException {
        // The Twitter variant builds the same path. Only the credential keys differ, and
        // social_fetch is set to on in both.
        Map<String, String> params = newParams("fb_access_token", facebookToken, "social_fetch", "on");
        String uri = String.format("follower/search_by_social_id/%d/%d/%d", userId, perPage, offset);
        return invokePostWithToken(uri, params, LinkedUsersResponse.class);
    }

    public LinkedUsersResponse findTwitterFriends(long userId, int perPage, int offset, String twitterToken, String twitterSecret) throws TransportException {
        Map<String, String> params = newParams("tw_access_token", twitterToken, "tw_access_secret", twitterSecret, "social_fetch", "on");
        String uri = String.format("follower/search_by_social_id/%d/%d/%d", userId, perPage, offset);
        return invokePostWithToken(uri, params, LinkedUsersResponse.class);
    }

    /**
     * Relies on string conversion of the argument, so it works the same for numeric ids and for
     * nicknames.
     */
    private String appendToUri(String uri, Object object) {
        return uri + object;
    }

    /**
     * Pairs arguments in order as key, value, key, value. An odd count is rejected, and no
     * arguments give an empty map. A repeated key keeps its last value. The HashMap it returns is
     * mutable, which the invokePost methods depend on because they put more entries into it.
     */
    private Map<String, String> newParams(String... keyValues) {
        Preconditions.checkNotNull(keyValues, "Key-values array must not be null!");
        Preconditions.checkArgument(keyValues.length % 2 == 0, "Array must contain even count of elements");

        Map<String, String> entries = Maps.newHashMap();
        // For four arguments the loop runs twice, reading indexes 0 and 1, then 2 and 3.
        for (int i = 0; i < keyValues.length / 2; i++) {
            String key = keyValues[i * 2];
            String value = keyValues[i * 2 + 1];
            entries.put(key, value);
        }

        return entries;

    }

    private <T> T invokeGet(String uri, Class<T> parsedClass) throws TransportException {
        return invokeGet(uri, parsedClass, false);
    }

    /**
     * Checks the path for '?' first, so that, for example, photo/one/3?auth_id=7 becomes endpoint
     * + photo/one/3?auth_id=7&apikey=... while comment/get/3/20/0 gets ?apikey=.... The API key
     * always comes first among the added parameters, so the later appends always see a '?' and
     * join with '&'.
     */
    private <T> T invokeGet(String uri, Class<T> parsedClass, boolean appendTokenAsParam) throws TransportException {
        String questionSign = uri.contains("?") ? "&" : "?";
        StringBuilder urlWithApiKey = new StringBuilder();
        urlWithApiKey.append(String.format("%s%s%s%s=%s", endpoint, uri, questionSign, API_KEY_PARAM_NAME, apiKey));
        if (useDebugServerDatabase) {
            appendParamToUrl(urlWithApiKey, DEBUG_DB_PARAM_NAME, DEBUG_DB_PARAM_VALUE);
        }
        if (appendTokenAsParam) {
            appendParamToUrl(urlWithApiKey, TOKEN_PARAM_NAME, authToken);
        }
        HttpRequest request = httpClient.newGetRequest(urlWithApiKey.toString());
        return httpClient.invoke(request, GoogleHttpClient.JACKSON_PARSER, parsedClass);
    }

    private void appendParamToUrl(StringBuilder url, String key, String value) {
        // Looks for a '?' anywhere in what has been built so far. This makes a single helper
        // usable both on a bare path and on a URL that already has a query.
        url.append(String.format("%s%s=%s", (url.lastIndexOf("?") != -1 ? "&" : "?"), key, value));
    }

    private <T> T invokePost(String uri, Class<T> parsedClass) throws TransportException {
        return invokePost(uri, Maps.<String, String>newHashMap(), parsedClass);
    }

    private <T> T invokePostWithToken(String uri, Class<T> parsedClass) throws TransportException {
        return invokePostWithToken(uri, Maps.<String, String>newHashMap(), parsedClass);
    }

    /**
     * Mutates the caller's map. The token goes in first and the API key goes in inside invokePost,
     * so any caller value under either key is replaced.
     */
    private <T> T invokePostWithToken(String uri, Map<String, String> params, Class<T> parsedClass) throws TransportException {
        Preconditions.checkNotNull(authToken, "Token must not be null!");
        params.put(TOKEN_PARAM_NAME, authToken);
        return invokePost(uri, params, parsedClass);
    }

    private <T> T invokePost(String uri, Map<String, String> params, Class<T> parsedClass) throws TransportException {
        // This put happens on every POST path, so the map passed in must accept insertions; a
        // fixed or read-only map would fail here.
        params.put(API_KEY_PARAM_NAME, apiKey);
        String url = endpoint + appendDebugDbParam(uri);
        HttpRequest request = httpClient.newPostRequest(url, params);
        return httpClient.invoke(request, GoogleHttpClient.JACKSON_PARSER, parsedClass);
    }

    /**
     * Used only for POST and multipart paths, because invokeGet adds the debug parameter to its
     * own builder. A path with no query gets ?testdb=..., and one that already has a query gets
     * &testdb=....
     */
    private String appendDebugDbParam(String uri) {
        StringBuilder uriBuilder = new StringBuilder(uri);
        if (useDebugServerDatabase) {
            appendParamToUrl(uriBuilder, DEBUG_DB_PARAM_NAME, DEBUG_DB_PARAM_VALUE);
        }
        return uriBuilder.toString();
    }
}
