/*
 * Backend replacement of the app's server (the backend that transport/WebClient calls), for running and
 * testing the app here: its data, kept in memory.
 */
package by.obtevan.gifstory.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server knows. Not thread-safe: {@link BackendServer} holds its lock around each use.
 */
public class Data {

    public static final int NEWS_LIKE_MY_PHOTO = 7;
    public static final int NEWS_FOLLOWING = 4;
    public static final int NEWS_LIKES = 5;
    public static final int NEWS_MENTION = 6;
    public static final int NEWS_COMMENT = 8;

    public static class User {
        public long id;
        public String nickname;
        public String email;
        public String password;
        public String firstname;
        public String lastname;
        public String country;
        public String citystate;
        public String website;
        public String bio;
        public String phone;
        public String birthday;
        public String sex;
        public String avatar;
        public String access = "public";
        public String gcmToken;
        public boolean personalized;
        public boolean unknownPassword;
        /** Linked social accounts: network name ("facebook", "twitter") to the social token that identifies it. */
        public Map<String, String> socialTokens = new HashMap<String, String>();
        /** The profile URL shown as "facebook" while a Facebook account is linked. */
        public String facebook;
    }

    public static class Photo {
        public long id;
        public long userId;
        public String url;
        public String shotUrl;
        public String caption;
        public long created;
        /** Users who reported the photo; it leaves their lists. */
        public Set<Long> reportedBy = new HashSet<Long>();
    }

    public static class Mention {
        public String nickname;
        public int start;
        public long userId;
    }

    public static class Comment {
        public long id;
        public long photoId;
        public long userId;
        public String body;
        public long created;
        public List<Mention> mentions = new ArrayList<Mention>();
        public Set<Long> reportedBy = new HashSet<Long>();
    }

    public static class Follow {
        public long follower;
        public long following;
        public long created;
    }

    public static class Like {
        public long userId;
        public long photoId;
        public long created;
    }

    /** A timeline item of {@link #userId}: {@link #actorId} liked, commented, mentioned or followed. */
    public static class News {
        public long id;
        public long userId;
        public int type;
        public long actorId;
        public long photoId;
        public long commentId;
        public long created;
    }

    public static class StoredFile {
        public String contentType;
        public byte[] bytes;
    }

    public final List<User> users = new ArrayList<User>();
    public final List<Photo> photos = new ArrayList<Photo>();
    public final List<Comment> comments = new ArrayList<Comment>();
    public final List<Follow> follows = new ArrayList<Follow>();
    public final List<Like> likes = new ArrayList<Like>();
    public final List<News> news = new ArrayList<News>();
    /** Session token to user id. */
    public final Map<String, Long> tokens = new HashMap<String, Long>();
    /** User id to the id of the last news item served by the timeline. */
    public final Map<Long, Long> timelineCursors = new HashMap<Long, Long>();
    /** Last path segment under /files/ to its content. */
    public final Map<String, StoredFile> files = new HashMap<String, StoredFile>();

    private long lastId;

    public long nextId() {
        return ++lastId;
    }

    public User user(long id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    public User userByLogin(String login) {
        for (User user : users) {
            if (login.equals(user.nickname) || login.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    public User userBySocialToken(String network, String socialToken) {
        for (User user : users) {
            if (socialToken.equals(user.socialTokens.get(network))) {
                return user;
            }
        }
        return null;
    }

    public Photo photo(long id) {
        for (Photo photo : photos) {
            if (photo.id == id) {
                return photo;
            }
        }
        return null;
    }

    public Comment comment(long id) {
        for (Comment comment : comments) {
            if (comment.id == id) {
                return comment;
            }
        }
        return null;
    }

    public Follow follow(long follower, long following) {
        for (Follow follow : follows) {
            if (follow.follower == follower && follow.following == following) {
                return follow;
            }
        }
        return null;
    }

    public Like like(long userId, long photoId) {
        for (Like like : likes) {
            if (like.userId == userId && like.photoId == photoId) {
                return like;
            }
        }
        return null;
    }
}
