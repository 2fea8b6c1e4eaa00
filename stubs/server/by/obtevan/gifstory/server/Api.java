/*
 * Backend replacement of the app's server (the backend that transport/WebClient calls), for running and
 * testing the app here: its endpoints.
 */
package by.obtevan.gifstory.server;

import by.obtevan.gifstory.server.Data.Comment;
import by.obtevan.gifstory.server.Data.Follow;
import by.obtevan.gifstory.server.Data.Like;
import by.obtevan.gifstory.server.Data.Mention;
import by.obtevan.gifstory.server.Data.News;
import by.obtevan.gifstory.server.Data.Photo;
import by.obtevan.gifstory.server.Data.StoredFile;
import by.obtevan.gifstory.server.Data.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers one call: the path after the version prefix, the parameters of the query and the body, the files of a
 * multipart body. A call returns its "result", or null when its status says all.
 */
class Api {

    /**
     * Answers an API call by checking the apikey, turning the path into a route key and
     * dispatching to a handler that reads and changes the shared Data lists and maps. A numeric
     * second segment becomes "#", so "user/42" routes as "user/#", while "photo/list/7/20/0"
     * routes as "photo/list" with user 7, 20 per page and offset 0. Session tokens from login,
     * verify or authorization go into data.tokens, and me resolves them later. The auth_id
     * parameter only sets the viewer used for visibility and the followed or liked flags. Lists
     * are built newest first by walking backwards and are then cut by page. Likes, comments and
     * follows add News for the other user, and each undo removes the matching items.
     */
    static class ApiException extends RuntimeException {
        final int httpStatus;
        final int errno;
        final String error;
        final String reason;

        ApiException(int httpStatus, int errno, String error, String reason) {
            super(error + ": " + reason);
            this.httpStatus = httpStatus;
            this.errno = errno;
            this.error = error;
            this.reason = reason;
        }
    }

    private static final Pattern MENTION = Pattern.compile("@([\\w\\-]+(?:\\.[\\w\\-]+)*)");
    private static final Pattern BIRTHDAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private final Data data;
    private final String apiKey;

    Api(Data data, String apiKey) {
        this.data = data;
        this.apiKey = apiKey;
    }

    /**
     * @param base the server's own address as the request named it, e.g. "http://api.example:8080"
     */
    Object call(String path, Map<String, String> params, Map<String, Wire.FilePart> files, boolean multipart, String base) {
        if (!apiKey.equals(params.get("apikey"))) {
            throw new ApiException(401, 2, "Access denied", "missing or wrong apikey");
        }
        String[] segments = path.split("/");
        String route = segments[0] + (segments.length > 1 ? "/" + (segments[1].matches("\\d+") ? "#" : segments[1]) : "");
        switch (route) {
            case "user/create_anonymous":
                return createAnonymous();
            case "user/create":
                return createUser(params);
            case "session/login":
                return login(params);
            case "session/forgotten":
                return userByEmail(required(params, "login")) != null;
            case "user/personalize":
                return personalize(params);
            case "oaccount/verify":
                return verify(network(segments), required(params, "token"), base);
            case "oaccount/merge":
                return merge(network(segments), params, base);
            case "oaccount/unlink":
                return unlink(network(segments), params);
            case "user/#":
                return getUser(number(segments, 1), params);
            case "user/get":
                if (segments.length < 4 || !segments[2].equals("nickname")) {
                    throw unknownRoute(path);
                }
                return userJson(existingUser(userByNickname(segments[3])), viewer(params), false);
            case "user/edit":
                return edit(params, files, multipart, base);
            case "user/access_mode":
                return accessMode(params);
            case "feed/get":
                return feed(number(segments, 2), (int) number(segments, 3), (int) number(segments, 4), viewer(params));
            case "photo/explore":
                return explore(segments, viewer(params));
            case "photo/list":
                return userPhotos(number(segments, 2), (int) number(segments, 3), (int) number(segments, 4), viewer(params));
            case "photo/likeds":
                return likedPhotos(number(segments, 2), (int) number(segments, 3), (int) number(segments, 4), viewer(params));
            case "photo/one":
                me(params);
                return photoJson(existingPhoto(number(segments, 2)), viewer(params));
            case "photo/create":
                return createPhoto(params, files, base);
            case "photo/like":
                return like(number(segments, 2), params);
            case "photo/unlike":
                return unlike(number(segments, 2), params);
            case "photo/bad":
                return badPhoto(number(segments, 2), params);
            case "photo/users_who_liked":
                return likers(number(segments, 2), (int) number(segments, 3));
            case "comment/get":
                return comments(number(segments, 2), (int) number(segments, 3), (int) number(segments, 4));
            case "comment/create":
                return createComment(params);
            case "comment/bad":
                return badComment(number(segments, 2), params);
            case "follower/get":
                return followers(number(segments, 2), (int) number(segments, 3), (int) number(segments, 4), viewer(params));
            case "following/get":
                return followings(number(segments, 2), (int) number(segments, 3), (int) number(segments, 4), viewer(params));
            case "friendship/create":
                return follow(params);
            case "friendship/delete":
                return unfollow(number(segments, 2), params);
            case "follower/search_by_social_id":
                return socialFriends(number(segments, 2), (int) number(segments, 3), (int) number(segments, 4), params);
            case "timeline/flat_next":
                return timeline(number(segments, 2), (int) number(segments, 3), params);
            default:
                throw unknownRoute(path);
        }
    }

    // Users and sessions

    private Object createAnonymous() {
        User user = newUser("guest");
        user.email = user.nickname + "@guest.example";
        user.password = randomHex().substring(0, 12);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("email", user.email);
        result.put("password", user.password);
        return result;
    }

    private Object createUser(Map<String, String> params) {
        String email = required(params, "email");
        String password = required(params, "password");
        String nickname = params.get("nickname");
        checkEmailFree(email, null);
        if (nickname != null && !nickname.isEmpty()) {
            checkNicknameFree(nickname, null);
        }
        User user = newUser("user");
        if (nickname != null && !nickname.isEmpty()) {
            user.nickname = nickname;
        }
        user.email = email;
        user.password = password;
        user.personalized = true;
        return null;
    }

    private Object login(Map<String, String> params) {
        User user = data.userByLogin(required(params, "login"));
        if (user == null) {
            throw new ApiException(404, 5, "Sign-in failed", "unknown user");
        }
        if (user.password == null || !user.password.equals(params.get("password"))) {
            throw new ApiException(401, 4, "Sign-in failed", "wrong password");
        }
        return authorization(user);
    }

    private Object personalize(Map<String, String> params) {
        User user = me(params);
        String email = required(params, "email");
        String password = required(params, "newpassword");
        checkEmailFree(email, user);
        user.email = email;
        user.password = password;
        user.personalized = true;
        user.unknownPassword = false;
        return userJson(user, user.id, true);
    }

    private Object verify(String network, String socialToken, String base) {
        User user = data.userBySocialToken(network, socialToken);
        if (user == null) {
            user = newUser("user");
            user.personalized = true;
            user.unknownPassword = true;
            link(user, network, socialToken, base);
        }
        return authorization(user);
    }

    private Object merge(String network, Map<String, String> params, String base) {
        User user = me(params);
        String socialToken = required(params, "otoken");
        User owner = data.userBySocialToken(network, socialToken);
        if (owner != null && owner != user) {
            throw new ApiException(400, 9, "Account not linked", "this " + network + " account belongs to another user");
        }
        if (!user.personalized) {
            user.personalized = true;
            user.unknownPassword = true;
        }
        link(user, network, socialToken, base);
        return null;
    }

    private void link(User user, String network, String socialToken, String base) {
        user.socialTokens.put(network, socialToken);
        if (network.equals("facebook")) {
            user.facebook = base + "/profile/" + user.id;
        }
    }

    private Object unlink(String network, Map<String, String> params) {
        User user = me(params);
        user.socialTokens.remove(network);
        if (network.equals("facebook")) {
            user.facebook = null;
        }
        return null;
    }

    private Object getUser(long id, Map<String, String> params) {
        User user = existingUser(data.user(id));
        boolean privateData = params.containsKey("token") && me(params) == user;
        return userJson(user, viewer(params), privateData);
    }

    /** The profile form (multipart), a password change or a GCM token. */
    private Object edit(Map<String, String> params, Map<String, Wire.FilePart> files, boolean multipart, String base) {
        User user = me(params);
        if (multipart) {
            String nickname = params.get("nickname");
            String email = params.get("email");
            String sex = blankToNull(params.get("sex"));
            String birthday = blankToNull(params.get("birthday"));
            if (nickname != null && !nickname.isEmpty()) {
                checkNicknameFree(nickname, user);
            }
            if (email != null && !email.isEmpty()) {
                checkEmailFree(email, user);
            }
            if (sex != null && !sex.equals("m") && !sex.equals("w")) {
                throw new ApiException(400, 1, "Profile not saved", "sex must be m or w");
            }
            if (birthday != null && !BIRTHDAY.matcher(birthday).matches()) {
                throw new ApiException(400, 1, "Profile not saved", "birthday must be yyyy-MM-dd");
            }
            if (nickname != null && !nickname.isEmpty()) {
                user.nickname = nickname;
            }
            if (email != null && !email.isEmpty()) {
                user.email = email;
            }
            user.firstname = blankToNull(params.get("firstname"));
            user.website = blankToNull(params.get("website"));
            user.citystate = blankToNull(params.get("citystate"));
            user.country = blankToNull(params.get("country"));
            user.bio = blankToNull(params.get("bio"));
            user.phone = blankToNull(params.get("phone"));
            user.sex = sex;
            user.birthday = birthday;
            Wire.FilePart avatar = files.get("avatar");
            if (avatar != null) {
                user.avatar = store(base, avatar, "image/jpeg", ".jpg");
            }
        }
        if (params.containsKey("newpassword")) {
            String password = required(params, "newpassword");
            if (!user.unknownPassword && user.password != null && !user.password.equals(params.get("oldpassword"))) {
                throw new ApiException(401, 4, "Password not changed", "wrong password");
            }
            user.password = password;
            user.unknownPassword = false;
        }
        if (params.containsKey("gcm_token")) {
            user.gcmToken = params.get("gcm_token");
        }
        return userJson(user, user.id, true);
    }

    private Object accessMode(Map<String, String> params) {
        User user = me(params);
        String access = required(params, "access");
        if (!access.equals("private") && !access.equals("public")) {
            throw new ApiException(400, 1, "Access not changed", "access must be private or public");
        }
        user.access = access;
        return null;
    }

    // Photos

    private Object createPhoto(Map<String, String> params, Map<String, Wire.FilePart> files, String base) {
        User user = me(params);
        Wire.FilePart file = files.get("photo_file");
        if (file == null || file.bytes.length < 6 || !new String(file.bytes, 0, 3).equals("GIF")) {
            throw new ApiException(400, 1, "Upload failed", "photo_file must be a GIF");
        }
        Photo photo = new Photo();
        photo.id = data.nextId();
        photo.userId = user.id;
        photo.url = store(base, file, "image/gif", ".gif");
        photo.shotUrl = base + "/shot/" + photo.id;
        photo.caption = params.get("caption");
        photo.created = System.currentTimeMillis();
        data.photos.add(photo);
        return photoJson(photo, user.id);
    }

    private Object feed(long userId, int perPage, int offset, long viewer) {
        existingUser(data.user(userId));
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = data.photos.size() - 1; i >= 0; i--) {
            Photo photo = data.photos.get(i);
            boolean followed = photo.userId == userId || data.follow(userId, photo.userId) != null;
            if (followed && visible(photo, viewer)) {
                result.add(photoJson(photo, viewer));
            }
        }
        return page(result, perPage, offset);
    }

    private Object explore(String[] segments, long viewer) {
        if (segments.length < 3 || !segments[2].equals("date")) {
            throw new ApiException(400, 1, "Unknown order", "photos are sorted by date only");
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = data.photos.size() - 1; i >= 0; i--) {
            if (visible(data.photos.get(i), viewer)) {
                result.add(photoJson(data.photos.get(i), viewer));
            }
        }
        return page(result, (int) number(segments, 3), (int) number(segments, 4));
    }

    private Object userPhotos(long userId, int perPage, int offset, long viewer) {
        existingUser(data.user(userId));
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = data.photos.size() - 1; i >= 0; i--) {
            Photo photo = data.photos.get(i);
            if (photo.userId == userId && visible(photo, viewer)) {
                result.add(photoJson(photo, viewer));
            }
        }
        return page(result, perPage, offset);
    }

    private Object likedPhotos(long userId, int perPage, int offset, long viewer) {
        existingUser(data.user(userId));
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = data.likes.size() - 1; i >= 0; i--) {
            Like like = data.likes.get(i);
            Photo photo = data.photo(like.photoId);
            if (like.userId == userId && visible(photo, viewer)) {
                result.add(photoJson(photo, viewer));
            }
        }
        return page(result, perPage, offset);
    }

    /** Photos of a private user are seen by the user and its followers; a reported photo is no longer seen by its reporter. */
    private boolean visible(Photo photo, long viewer) {
        User owner = data.user(photo.userId);
        boolean allowed = owner.access.equals("public") || owner.id == viewer || data.follow(viewer, owner.id) != null;
        return allowed && !photo.reportedBy.contains(viewer);
    }

    private Object like(long photoId, Map<String, String> params) {
        User user = me(params);
        Photo photo = existingPhoto(photoId);
        if (data.like(user.id, photoId) == null) {
            Like like = new Like();
            like.userId = user.id;
            like.photoId = photoId;
            like.created = System.currentTimeMillis();
            data.likes.add(like);
            addNews(photo.userId, Data.NEWS_LIKE_MY_PHOTO, user.id, photoId, 0);
        }
        return null;
    }

    private Object unlike(long photoId, Map<String, String> params) {
        User user = me(params);
        existingPhoto(photoId);
        data.likes.remove(data.like(user.id, photoId));
        for (Iterator<News> it = data.news.iterator(); it.hasNext(); ) {
            News news = it.next();
            if (news.type == Data.NEWS_LIKE_MY_PHOTO && news.actorId == user.id && news.photoId == photoId) {
                it.remove();
            }
        }
        return null;
    }

    /** The owner deletes the photo; anyone else reports it. */
    private Object badPhoto(long photoId, Map<String, String> params) {
        User user = me(params);
        Photo photo = existingPhoto(photoId);
        if (photo.userId != user.id) {
            photo.reportedBy.add(user.id);
            return null;
        }
        data.photos.remove(photo);
        for (Iterator<Like> it = data.likes.iterator(); it.hasNext(); ) {
            if (it.next().photoId == photoId) {
                it.remove();
            }
        }
        for (Iterator<Comment> it = data.comments.iterator(); it.hasNext(); ) {
            if (it.next().photoId == photoId) {
                it.remove();
            }
        }
        for (Iterator<News> it = data.news.iterator(); it.hasNext(); ) {
            if (it.next().photoId == photoId) {
                it.remove();
            }
        }
        return null;
    }

    private Object likers(long photoId, int perPage) {
        existingPhoto(photoId);
        List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
        for (int i = data.likes.size() - 1; i >= 0; i--) {
            Like like = data.likes.get(i);
            if (like.photoId == photoId) {
                Map<String, Object> liker = new LinkedHashMap<String, Object>();
                liker.put("userid", like.userId);
                liker.put("nickname", data.user(like.userId).nickname);
                users.add(liker);
            }
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("users", page(users, perPage, 0));
        return result;
    }

    // Comments

    private Object comments(long photoId, int perPage, int offset) {
        existingPhoto(photoId);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Comment comment : photoComments(photoId)) {
            result.add(commentJson(comment));
        }
        return page(result, perPage, offset);
    }

    private Object createComment(Map<String, String> params) {
        User user = me(params);
        Photo photo = existingPhoto(parseNumber(required(params, "photo")));
        Comment comment = new Comment();
        comment.id = data.nextId();
        comment.photoId = photo.id;
        comment.userId = user.id;
        comment.body = required(params, "body");
        comment.created = System.currentTimeMillis();
        Matcher matcher = MENTION.matcher(comment.body);
        while (matcher.find()) {
            User mentioned = userByNickname(matcher.group(1));
            if (mentioned != null) {
                Mention mention = new Mention();
                mention.nickname = mentioned.nickname;
                mention.start = matcher.start();
                mention.userId = mentioned.id;
                comment.mentions.add(mention);
            }
        }
        data.comments.add(comment);
        boolean ownerMentioned = false;
        for (Mention mention : comment.mentions) {
            ownerMentioned |= mention.userId == photo.userId;
            addNews(mention.userId, Data.NEWS_MENTION, user.id, photo.id, comment.id);
        }
        if (!ownerMentioned) {
            addNews(photo.userId, Data.NEWS_COMMENT, user.id, photo.id, comment.id);
        }
        return null;
    }

    /** The comment's author or the photo's owner deletes the comment; anyone else reports it. */
    private Object badComment(long commentId, Map<String, String> params) {
        User user = me(params);
        Comment comment = data.comment(commentId);
        if (comment == null) {
            throw new ApiException(404, 11, "Unknown comment", "no comment " + commentId);
        }
        if (comment.userId != user.id && data.photo(comment.photoId).userId != user.id) {
            comment.reportedBy.add(user.id);
            return null;
        }
        data.comments.remove(comment);
        for (Iterator<News> it = data.news.iterator(); it.hasNext(); ) {
            if (it.next().commentId == commentId) {
                it.remove();
            }
        }
        return null;
    }

    private List<Comment> photoComments(long photoId) {
        List<Comment> result = new ArrayList<Comment>();
        for (Comment comment : data.comments) {
            if (comment.photoId == photoId) {
                result.add(comment);
            }
        }
        return result;
    }

    // Follows

    private Object followers(long userId, int perPage, int offset, long viewer) {
        existingUser(data.user(userId));
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = data.follows.size() - 1; i >= 0; i--) {
            Follow follow = data.follows.get(i);
            if (follow.following == userId) {
                result.add(linkedUserJson(data.user(follow.follower), follow.follower, userId, viewer));
            }
        }
        return page(result, perPage, offset);
    }

    private Object followings(long userId, int perPage, int offset, long viewer) {
        existingUser(data.user(userId));
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = data.follows.size() - 1; i >= 0; i--) {
            Follow follow = data.follows.get(i);
            if (follow.follower == userId) {
                result.add(linkedUserJson(data.user(follow.following), userId, follow.following, viewer));
            }
        }
        return page(result, perPage, offset);
    }

    private Object follow(Map<String, String> params) {
        User user = me(params);
        User followed = existingUser(data.user(parseNumber(required(params, "friendship"))));
        if (followed == user) {
            throw new ApiException(400, 1, "Not followed", "users do not follow themselves");
        }
        if (data.follow(user.id, followed.id) == null) {
            Follow follow = new Follow();
            follow.follower = user.id;
            follow.following = followed.id;
            follow.created = System.currentTimeMillis();
            data.follows.add(follow);
            addNews(followed.id, Data.NEWS_FOLLOWING, user.id, 0, 0);
        }
        return null;
    }

    private Object unfollow(long userId, Map<String, String> params) {
        User user = me(params);
        existingUser(data.user(userId));
        data.follows.remove(data.follow(user.id, userId));
        for (Iterator<News> it = data.news.iterator(); it.hasNext(); ) {
            News news = it.next();
            if (news.type == Data.NEWS_FOLLOWING && news.actorId == user.id && news.userId == userId) {
                it.remove();
            }
        }
        return null;
    }

    /** No social network is reached: the friends are the other users who linked an account of the same network. */
    private Object socialFriends(long userId, int perPage, int offset, Map<String, String> params) {
        User user = me(params);
        String network = params.containsKey("fb_access_token") ? "facebook" : params.containsKey("tw_access_token") ? "twitter" : null;
        if (network == null) {
            throw new ApiException(400, 1, "Missing parameter", "fb_access_token or tw_access_token");
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (User friend : data.users) {
            if (friend != user && friend.id != userId && friend.socialTokens.containsKey(network)) {
                result.add(linkedUserJson(friend, userId, friend.id, user.id));
            }
        }
        return page(result, perPage, offset);
    }

    // Timeline

    private void addNews(long userId, int type, long actorId, long photoId, long commentId) {
        if (userId != actorId) {
            News news = new News();
            news.id = data.nextId();
            news.userId = userId;
            news.type = type;
            news.actorId = actorId;
            news.photoId = photoId;
            news.commentId = commentId;
            news.created = System.currentTimeMillis();
            data.news.add(news);
        }
    }

    /**
     * Newest first; each call goes on after the last item served, until reset=on starts again. Likes of one user
     * that follow each other in the timeline are one item of type 5 with their photos.
     */
    private Object timeline(long userId, int perPage, Map<String, String> params) {
        if (me(params).id != userId) {
            throw new ApiException(401, 3, "Access denied", "the token is not this user's");
        }
        if ("on".equals(params.get("reset"))) {
            data.timelineCursors.remove(userId);
        }
        Long cursor = data.timelineCursors.get(userId);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        News previous = null;
        List<Object> photos = null;
        for (int i = data.news.size() - 1; i >= 0; i--) {
            News news = data.news.get(i);
            if (news.userId != userId || cursor != null && news.id >= cursor) {
                continue;
            }
            Map<String, Object> json = newsJson(news);
            if (previous != null && news.type == Data.NEWS_LIKE_MY_PHOTO && previous.type == news.type && previous.actorId == news.actorId) {
                Map<String, Object> likes = result.get(result.size() - 1);
                if (photos == null) {
                    photos = new ArrayList<Object>(Collections.singletonList(Collections.singletonMap("photo", likes.remove("photo"))));
                    likes.put("type", Data.NEWS_LIKES);
                    likes.put("photos", photos);
                }
                photos.add(Collections.singletonMap("photo", json.get("photo")));
            } else if (result.size() == perPage) {
                break;
            } else {
                result.add(json);
                photos = null;
            }
            previous = news;
            data.timelineCursors.put(userId, news.id);
        }
        return result;
    }

    // JSON

    private Map<String, Object> authorization(User user) {
        String token = randomHex();
        data.tokens.put(token, user.id);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("token", token);
        result.put("userid", user.id);
        result.put("apikey", apiKey);
        return result;
    }

    private Map<String, Object> userJson(User user, long viewer, boolean privateData) {
        int photos = 0;
        for (Photo photo : data.photos) {
            photos += photo.userId == user.id ? 1 : 0;
        }
        int likes = 0;
        for (Like like : data.likes) {
            likes += like.userId == user.id ? 1 : 0;
        }
        int followers = 0;
        int followings = 0;
        for (Follow follow : data.follows) {
            followers += follow.following == user.id ? 1 : 0;
            followings += follow.follower == user.id ? 1 : 0;
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", user.id);
        json.put("nickname", user.nickname);
        json.put("firstname", user.firstname);
        json.put("lastname", user.lastname);
        json.put("country", user.country);
        json.put("citystate", user.citystate);
        json.put("access", user.access);
        json.put("website", user.website);
        json.put("bio", user.bio);
        json.put("personalized", user.personalized);
        json.put("yummies", photos);
        json.put("likes", likes);
        json.put("followers", followers);
        json.put("followings", followings);
        json.put("followed", data.follow(viewer, user.id) != null);
        json.put("avatar", user.avatar);
        if (privateData) {
            json.put("email", user.email);
            json.put("phone", user.phone);
            json.put("birthday", user.birthday);
            json.put("sex", user.sex);
            json.put("facebook", user.facebook);
            json.put("unknown_password", user.unknownPassword);
        }
        return json;
    }

    private Map<String, Object> linkedUserJson(User user, long follower, long following, long viewer) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("following", following);
        json.put("follower", follower);
        json.put("followed", data.follow(viewer, user.id) != null);
        json.put("nickname", user.nickname);
        json.put("avatar", user.avatar);
        json.put("firstname", user.firstname);
        json.put("lastname", user.lastname);
        return json;
    }

    private Map<String, Object> photoJson(Photo photo, long viewer) {
        User owner = data.user(photo.userId);
        List<Map<String, Object>> likers = new ArrayList<Map<String, Object>>();
        for (int i = data.likes.size() - 1; i >= 0; i--) {
            if (data.likes.get(i).photoId == photo.id) {
                Map<String, Object> liker = new LinkedHashMap<String, Object>();
                liker.put("nickname", data.user(data.likes.get(i).userId).nickname);
                likers.add(liker);
            }
        }
        List<Comment> comments = photoComments(photo.id);
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("photoid", photo.id);
        json.put("photo", photo.url);
        json.put("createdate", date(photo.created));
        json.put("username", owner.nickname);
        json.put("userid", owner.id);
        json.put("user_icon", owner.avatar);
        json.put("comments", comments.size());
        json.put("likes", likers.size());
        json.put("liked", data.like(viewer, photo.id) != null);
        json.put("exists", true);
        json.put("preview2", photo.url);
        json.put("icon", photo.url);
        json.put("shot_url", photo.shotUrl);
        json.put("likers", likers);
        if (!comments.isEmpty()) {
            Map<String, Object> rows = new LinkedHashMap<String, Object>();
            rows.put("first", commentJson(comments.get(0)));
            List<Map<String, Object>> lasts = new ArrayList<Map<String, Object>>();
            for (Comment comment : comments) {
                lasts.add(commentJson(comment));
            }
            rows.put("lasts", lasts);
            json.put("comment_rows", rows);
        }
        return json;
    }

    private Map<String, Object> commentJson(Comment comment) {
        User author = data.user(comment.userId);
        Map<String, Object> authorJson = new LinkedHashMap<String, Object>();
        authorJson.put("id", author.id);
        authorJson.put("nickname", author.nickname);
        authorJson.put("avatar", author.avatar);
        List<Map<String, Object>> mentions = new ArrayList<Map<String, Object>>();
        for (Mention mention : comment.mentions) {
            Map<String, Object> mentionJson = new LinkedHashMap<String, Object>();
            mentionJson.put("mention", mention.nickname);
            mentionJson.put("start", mention.start);
            mentionJson.put("user_id", mention.userId);
            mentions.add(mentionJson);
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("commentid", comment.id);
        json.put("body", comment.body);
        json.put("created", date(comment.created));
        json.put("author", authorJson);
        json.put("user_mentions", mentions);
        json.put("photo", comment.photoId);
        return json;
    }

    private Map<String, Object> newsJson(News news) {
        User actor = data.user(news.actorId);
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("id", actor.id);
        user.put("nicknameUser", actor.nickname);
        user.put("avatar", actor.avatar);
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", news.type);
        json.put("date", date(news.created));
        json.put("user", user);
        Photo photo = data.photo(news.photoId);
        if (photo != null) {
            Map<String, Object> photoJson = new LinkedHashMap<String, Object>();
            photoJson.put("photo_id", photo.id);
            photoJson.put("icon", photo.url);
            json.put("photo", photoJson);
        }
        Comment comment = data.comment(news.commentId);
        if (comment != null) {
            Map<String, Object> commentJson = new LinkedHashMap<String, Object>();
            commentJson.put("author", actor.nickname);
            commentJson.put("body", comment.body);
            json.put("comment", commentJson);
        }
        return json;
    }

    // Helpers

    private User newUser(String nicknamePrefix) {
        User user = new User();
        user.id = data.nextId();
        user.nickname = nicknamePrefix + user.id;
        while (userByNickname(user.nickname) != null) {
            user.nickname = nicknamePrefix + user.id + "_" + randomHex().substring(0, 4);
        }
        data.users.add(user);
        return user;
    }

    /** The user of the session token; a missing or unknown token is an error. */
    private User me(Map<String, String> params) {
        String token = params.get("token");
        if (token == null || token.isEmpty()) {
            throw new ApiException(401, 3, "Access denied", "token required");
        }
        Long userId = data.tokens.get(token);
        if (userId == null || data.user(userId) == null) {
            throw new ApiException(401, 3, "Access denied", "wrong token");
        }
        return data.user(userId);
    }

    private long viewer(Map<String, String> params) {
        String authId = params.get("auth_id");
        return authId == null || authId.isEmpty() ? 0 : parseNumber(authId);
    }

    private User existingUser(User user) {
        if (user == null) {
            throw new ApiException(404, 5, "Unknown user", "no such user");
        }
        return user;
    }

    private Photo existingPhoto(long photoId) {
        Photo photo = data.photo(photoId);
        if (photo == null) {
            throw new ApiException(404, 6, "Unknown photo", "no photo " + photoId);
        }
        return photo;
    }

    private User userByNickname(String nickname) {
        for (User user : data.users) {
            if (nickname.equals(user.nickname)) {
                return user;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        for (User user : data.users) {
            if (email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private void checkNicknameFree(String nickname, User self) {
        User owner = userByNickname(nickname);
        if (owner != null && owner != self) {
            throw new ApiException(400, 7, "Nickname taken", "the nickname " + nickname + " is already taken");
        }
    }

    private void checkEmailFree(String email, User self) {
        User owner = userByEmail(email);
        if (owner != null && owner != self) {
            throw new ApiException(400, 8, "E-mail taken", "the e-mail " + email + " is already taken");
        }
    }

    private String store(String base, Wire.FilePart part, String defaultType, String extension) {
        StoredFile file = new StoredFile();
        file.contentType = part.contentType != null ? part.contentType : defaultType;
        file.bytes = part.bytes;
        String name = randomHex() + extension;
        data.files.put(name, file);
        return base + "/files/" + name;
    }

    private static String network(String[] segments) {
        if (segments.length < 3 || !segments[2].equals("facebook") && !segments[2].equals("twitter")) {
            throw new ApiException(404, 10, "Unknown call", "unknown social network");
        }
        return segments[2];
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiException(400, 1, "Missing parameter", name + " required");
        }
        return value;
    }

    private static long number(String[] segments, int index) {
        if (index >= segments.length) {
            throw unknownRoute(String.join("/", segments));
        }
        return parseNumber(segments[index]);
    }

    private static long parseNumber(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new ApiException(400, 1, "Bad parameter", "not a number: " + text);
        }
    }

    private static ApiException unknownRoute(String path) {
        return new ApiException(404, 10, "Unknown call", path);
    }

    private static <T> List<T> page(List<T> list, int perPage, int offset) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + Math.max(perPage, 0))));
    }

    private static String blankToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
