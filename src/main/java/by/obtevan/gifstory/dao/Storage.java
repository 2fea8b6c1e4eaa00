/*
 * Keeps a local SQLite copy of photos, top-photo ratings, the feed, comments, users, follower
 * links, likes and news, using Storm DAOs that the constructor builds from one Context. Most save
 * methods first write the Photo rows and then one link row per photo (a rating position, a feed
 * entry, a user-photo pair or a like), with each batch in its own transaction through
 * StormHelper.saveMany. The matching read methods join the link table back to the photo table with
 * raw SQL. A cleanPrevious flag deletes the old link rows for that scope before the new ones are
 * written, and clean empties every table.
 */
package by.obtevan.gifstory.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import by.obtevan.gifstory.model.Comment;
import by.obtevan.gifstory.model.Feed;
import by.obtevan.gifstory.model.LinkedUser;
import by.obtevan.gifstory.model.LinkedUser.Direction;
import by.obtevan.gifstory.model.News;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.model.PhotoLike;
import by.obtevan.gifstory.model.PhotoLike.AssignTo;
import by.obtevan.gifstory.model.PhotoRating;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.model.UserPhoto;
import by.obtevan.gifstory.model.dao.CommentDao;
import by.obtevan.gifstory.model.dao.CommentTable;
import by.obtevan.gifstory.model.dao.FeedDao;
import by.obtevan.gifstory.model.dao.FeedTable;
import by.obtevan.gifstory.model.dao.LinkedUserDao;
import by.obtevan.gifstory.model.dao.LinkedUserTable;
import by.obtevan.gifstory.model.dao.NewsDao;
import by.obtevan.gifstory.model.dao.PhotoDao;
import by.obtevan.gifstory.model.dao.PhotoLikeDao;
import by.obtevan.gifstory.model.dao.PhotoLikeTable;
import by.obtevan.gifstory.model.dao.PhotoRatingDao;
import by.obtevan.gifstory.model.dao.PhotoRatingTable;
import by.obtevan.gifstory.model.dao.PhotoTable;
import by.obtevan.gifstory.model.dao.UserDao;
import by.obtevan.gifstory.model.dao.UserPhotoDao;
import by.obtevan.gifstory.model.dao.UserPhotoTable;
import by.obtevan.gifstory.model.dao.UserTable;

import com.danikula.android.garden.content.Where;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.TableHelper.Column;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static by.obtevan.gifstory.dao.SavingStrategy.SKIP_IF_EXIST;
import static by.obtevan.gifstory.dao.SavingStrategy.THROW_IF_EXIST;
import static by.obtevan.gifstory.dao.SavingStrategy.UPDATE_IF_EXIST;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class Storage {

    /**
     * Orders top photos before positions are handed out, so the stored position follows the order
     * that Photo.CreatingDateComparator defines.
     */
    private final static Comparator<Photo> PHOTO_DATE_COMPARATOR = new Photo.CreatingDateComparator();

    /**
     * Only photos that have a rating row are returned, ordered by that row's position; the table
     * names are read once, when the class loads.
     */
    private final static String TOP_PHOTOS_SQL = "SELECT * FROM "
            + new PhotoTable().getTableName()
            + " AS p "
            + " INNER JOIN "
            + new PhotoRatingTable().getTableName()
            + " AS pr "
            + " ON p._id = pr." + PhotoRatingTable.Columns.PHOTOID + " ORDER BY pr." + PhotoRatingTable.Columns.POSITION;

    /**
     * The %d placeholder is filled with the user id by String.format in getUserPhotos, and rows
     * come back ordered by the user-photo link row's _id.
     */
    private final static String USER_PHOTOS_SQL = "SELECT * FROM "
            + new PhotoTable().getTableName()
            + " AS p "
            + " INNER JOIN "
            + new UserPhotoTable().getTableName()
            + " AS up "
            + " ON p._id = up." + UserPhotoTable.Columns.PHOTOID + " WHERE up." + UserPhotoTable.Columns.USERID + "=%d" + " ORDER BY up._id";

    /**
     * Matches only like rows assigned to USER, so likes stored per photo by savePhotoLikes
     * (assigned to PHOTO) never show up here; the query has no ORDER BY.
     */
    private final static String LIKED_PHOTOS_SQL = "SELECT * FROM "
            + new PhotoTable().getTableName()
            + " AS p "
            + " INNER JOIN "
            + new PhotoLikeTable().getTableName()
            + " AS pl "
            + " ON p._id = pl." + PhotoLikeTable.Columns.PHOTOID + " WHERE pl." + PhotoLikeTable.Columns.USERID + "=%d"
            + "  AND pl." + PhotoLikeTable.Columns.ASSIGNTO + "=" + "'" + PhotoLike.AssignTo.USER + "'";

    /**
     * Table helpers taken from their DAOs, used only to get table names for the feed join and the
     * max-position query.
     */
    private TableHelper<Photo> photoTable;

    private TableHelper<Feed> feedTable;

    private TableHelper<PhotoRating> photoRatingTable;

    private PhotoDao photoDao;

    private PhotoRatingDao photoRatingDao;

    private FeedDao feedDao;

    private PhotoLikeDao photoLikeDao;

    private CommentDao commentDao;

    private UserDao userDao;

    private LinkedUserDao linkedUserDao;

    private UserPhotoDao userPhotoDao;

    private NewsDao newsDao;

    /**
     * Taken from photoDao and used for every transaction and raw query in this class.
     */
    private DatabaseHelper databaseHelper;

    public Storage(Context context) {
        photoDao = new PhotoDao(context);
        photoRatingDao = new PhotoRatingDao(context);
        feedDao = new FeedDao(context);
        photoLikeDao = new PhotoLikeDao(context);
        commentDao = new CommentDao(context);
        userDao = new UserDao(context);
        linkedUserDao = new LinkedUserDao(context);
        userPhotoDao = new UserPhotoDao(context);
        newsDao = new NewsDao(context);
        databaseHelper = photoDao.getDbHelper(context);

        photoTable = photoDao.getTableHelper();
        feedTable = feedDao.getTableHelper();
        photoRatingTable = photoRatingDao.getTableHelper();
    }

    /**
     * Deletes all rows of all nine tables one DAO at a time, with no transaction around the whole
     * run.
     */
    public void clean() {
        StormHelper.deleteAll(
                photoDao,
                photoRatingDao,
                commentDao,
                userDao,
                userPhotoDao,
                linkedUserDao,
                photoLikeDao,
                feedDao, newsDao);
    }

    /**
     * Returns at once and signals nothing when done, so reads made right after this call may still
     * see old rows.
     */
    public void cleanAsynk() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                clean();
            }
        }).start();
    }

    /**
     * Sorts the caller's list in place, so the list must be mutable. New positions continue after
     * the highest stored one: with a maximum of 10, three photos get 11, 12 and 13. After
     * cleanPrevious the table is empty, so numbering starts at 1 when getMaxPhotoTopPosition
     * returns 0.
     */
    public void saveTopPhotos(List<Photo> topPhotos, boolean cleanPrevious) {
        checkNotNull(topPhotos, "Photos list must not be null!");
        if (cleanPrevious) {
            photoRatingDao.deleteAll();
        }

        Collections.sort(topPhotos, PHOTO_DATE_COMPARATOR);

        int maxTopPosition = getMaxPhotoTopPosition();
        List<PhotoRating> ratings = Lists.newArrayList();
        for (Photo topPhoto : topPhotos) {
            ratings.add(new PhotoRating(topPhoto.getId(), ++maxTopPosition));
        }

        // Photos that are already stored keep their saved data (SKIP_IF_EXIST), while every rating
        // is a plain insert.
        StormHelper.saveMany(getDB(), photoDao, topPhotos, SKIP_IF_EXIST);
        StormHelper.saveMany(getDB(), photoRatingDao, ratings, THROW_IF_EXIST);
    }

    public List<Photo> getTopPhotos() {
        return StormHelper.rawQueryAsList(getReadableDB(), photoDao, TOP_PHOTOS_SQL);
    }

    /**
     * Updates the row with the same id, or inserts it when no such row exists.
     */
    public void savePhoto(Photo photo) {
        checkNotNull(photo);
        StormHelper.save(photoDao, photo, UPDATE_IF_EXIST);
    }

    public Optional<Photo> getPhotoById(long photoId) {
        return StormHelper.getById(photoDao, photoId);
    }

    /**
     * Comments are saved as given and get no photo id here, so each must already carry photoId for
     * getPhotoComments to find it; cleanPrevious removes only that photo's comments.
     */
    public void savePhotoComments(long photoId, List<Comment> comments, boolean cleanPrevious) {
        saveList(comments, commentDao, cleanPrevious, CommentTable.Columns.PHOTOID, photoId, UPDATE_IF_EXIST);
    }

    public List<Comment> getPhotoComments(long photoId) {
        return StormHelper.queryAsListWithLongColumnValue(commentDao,
                CommentTable.Columns.PHOTOID,
                photoId);
    }

    public void removeComment(long commentId) {
        commentDao.delete(commentId);
    }

    /**
     * Builds one feed row per photo in list order, upserts the photos, then inserts the feed rows
     * without any existence check.
     */
    public void saveFeed(List<Photo> photosFeed, boolean cleanPrevious) {
        checkNotNull(photosFeed, "Feed must not be null!");
        if (cleanPrevious) {
            feedDao.deleteAll();
        }

        List<Feed> feed = Lists.newArrayList();
        for (Photo photo : photosFeed) {
            feed.add(new Feed(photo.getId()));
        }

        StormHelper.saveMany(getDB(), photoDao, photosFeed, UPDATE_IF_EXIST);
        StormHelper.saveMany(getDB(), feedDao, feed, THROW_IF_EXIST);
    }

    /**
     * The join query is rebuilt on each call, and only photos that have a feed row are returned.
     */
    public List<Photo> getFeed() {
        String feedSql = Sql.newInnerJoinQuery(photoTable.getTableName(),
                feedTable.getTableName(),
                PhotoTable.Columns._id,
                FeedTable.Columns.PHOTOID);
        return StormHelper.rawQueryAsList(getReadableDB(), photoDao, feedSql);
    }

    public void saveUser(User user) {
        checkNotNull(user);
        StormHelper.save(userDao, user, UPDATE_IF_EXIST);
    }

    public Optional<User> getUser(long userId) {
        return StormHelper.getById(userDao, userId);
    }

    /**
     * Returns absent when no user has the nickname; when two or more do, checkArgument throws
     * IllegalArgumentException.
     */
    public Optional<User> getUser(String nickname) {
        List<User> usersWithNickname = userDao.load().
                eq(UserTable.Columns.NICKNAME, nickname).
                list();

        if (usersWithNickname.isEmpty()) {
            return Optional.absent();
        } else {
            checkArgument(usersWithNickname.size() == 1, "DB contains more than one user with nickname " + nickname);
            return Optional.of(usersWithNickname.get(0));
        }
    }

    /**
     * cleanPrevious runs before the photo ids are checked, so one photo with a non-positive id
     * throws only after the user's old links are already gone.
     */
    public void saveUserPhotos(long userId, List<Photo> photos, boolean cleanPrevious) {
        checkNotNull(photos, "Photos must not be null!");
        checkArgument(userId > 0, "User's id must be positive!");

        if (cleanPrevious) {
            StormHelper.deleteAllWithColumnValue(getDB(), userPhotoDao, UserPhotoTable.Columns.USERID, userId);
        }

        List<UserPhoto> userPhotos = Lists.newArrayList();
        for (Photo photo : photos) {
            long photoId = photo.getId();
            checkArgument(photoId > 0, "Photo id must be positive!");
            userPhotos.add(new UserPhoto(userId, photoId));
        }

        // Photos are upserted first, and then the user-photo link rows are inserted.
        StormHelper.saveMany(getDB(), photoDao, photos, UPDATE_IF_EXIST);
        StormHelper.saveMany(getDB(), userPhotoDao, userPhotos, THROW_IF_EXIST);
    }

    public List<Photo> getUserPhotos(long userId) {
        String userPhotosSql = String.format(USER_PHOTOS_SQL, userId);
        return StormHelper.rawQueryAsList(getReadableDB(), photoDao, userPhotosSql);
    }

    /**
     * Only the feed rows that point to the photo are removed; the photo row itself stays.
     */
    public void deleteFromFeed(long photoId) {
        String condition = new Where().addEqual(FeedTable.Columns.PHOTOID.toString(), photoId).build();
        StormHelper.deleteAllWithCondition(getDB(), feedDao, condition);
    }

    /**
     * Does nothing when the photo is not stored. Otherwise it sets the current-user flag and adds
     * or removes the nickname in the photo's liker list before saving the photo back.
     */
    public void updatePhotoLike(long photoId, boolean isLiked, String nickname) {
        Optional<Photo> photoOptional = getPhotoById(photoId);
        if (photoOptional.isPresent()) {
            Photo photo = photoOptional.get();
            photo.setLikedByCurrentUser(isLiked);
            if (isLiked) {
                photo.addLiker(nickname);
            } else {
                photo.removeLiker(nickname);
            }
            StormHelper.save(photoDao, photo, UPDATE_IF_EXIST);
        }
    }

    /**
     * cleanPrevious removes only this user's USER-assigned like rows, and like the other saves it
     * checks photo ids only after that delete.
     */
    public void saveLikedByUserPhotos(long userId, List<Photo> photos, boolean cleanPrevious) {
        checkNotNull(photos, "Photos must not be null!");
        checkArgument(userId > 0, "User's id must be positive!");

        if (cleanPrevious) {
            String condition = new Where()
                    .addEqual(PhotoLikeTable.Columns.USERID.toString(), userId)
                    .addEqual(PhotoLikeTable.Columns.ASSIGNTO.toString(), AssignTo.USER.name())
                    .build();
            StormHelper.deleteAllWithCondition(getDB(), photoLikeDao, condition);
        }

        List<PhotoLike> likes = Lists.newArrayList();
        for (Photo photo : photos) {
            long photoId = photo.getId();
            checkArgument(photoId > 0, "Photo id must be positive!");
            PhotoLike photoLike = new PhotoLike(photoId, userId);
            photoLike.setAssignTo(AssignTo.USER);
            likes.add(photoLike);
        }

        StormHelper.saveMany(getDB(), photoDao, photos, UPDATE_IF_EXIST);
        StormHelper.saveMany(getDB(), photoLikeDao, likes, THROW_IF_EXIST);
    }

    public List<Photo> getLikedByUserPhotos(long userId) {
        String sql = String.format(LIKED_PHOTOS_SQL, userId);

        return StormHelper.rawQueryAsList(getReadableDB(), photoDao, sql);
    }

    /**
     * Always replaces the photo's PHOTO-assigned likes, since there is no cleanPrevious flag. Only
     * the list is copied, so the caller's PhotoLike objects themselves get their photo id and
     * assignTo changed.
     */
    public void savePhotoLikes(long photoId, List<PhotoLike> likes) {
        checkNotNull(likes, "Likes must not be null!");
        String condition = new Where()
                .addEqual(PhotoLikeTable.Columns.PHOTOID.toString(), photoId)
                .addEqual(PhotoLikeTable.Columns.ASSIGNTO.toString(), AssignTo.PHOTO.name())
                .build();
        StormHelper.deleteAllWithCondition(getDB(), photoLikeDao, condition);

        List<PhotoLike> likesCopy = Lists.newArrayList(likes);
        for (PhotoLike like : likesCopy) {
            like.setPhotoId(photoId);
            like.setAssignTo(AssignTo.PHOTO);
        }

        StormHelper.saveMany(getDB(), photoLikeDao, likesCopy, THROW_IF_EXIST);
    }

    /**
     * Matches the assignTo value that savePhotoLikes writes, so USER-assigned likes of the same
     * photo are left out.
     */
    public List<PhotoLike> getPhotoLikes(long photoId) {
        return photoLikeDao
                .load()
                .eq(PhotoLikeTable.Columns.PHOTOID, photoId)
                .eq(PhotoLikeTable.Columns.ASSIGNTO, PhotoLike.AssignTo.PHOTO.name())
                .list();
    }

    /**
     * Followers of userId are LinkedUser rows whose following field equals userId; see
     * getAssignedToColumn.
     */
    public void saveFollowers(long userId, List<LinkedUser> followers, boolean cleanPrevious) {
        saveLinkedUsers(userId, followers, cleanPrevious, Direction.FOLLOWER);
    }

    public List<LinkedUser> getFollowers(long userId) {
        return getLinkedUsers(userId, Direction.FOLLOWER);
    }

    public void saveFollowings(long userId, List<LinkedUser> followings, boolean cleanPrevious) {
        saveLinkedUsers(userId, followings, cleanPrevious, Direction.FOLLOWING);
    }

    public List<LinkedUser> getFollowings(long userId) {
        return getLinkedUsers(userId, Direction.FOLLOWING);
    }

    /**
     * News rows are plain inserts, so without cleanPrevious earlier rows stay next to the new
     * ones.
     */
    public void saveTimeline(List<News> news, boolean cleanPrevious) {
        checkNotNull(news, "News must not be null!");
        if (cleanPrevious) {
            newsDao.deleteAll();
        }

        StormHelper.saveMany(getDB(), newsDao, news, THROW_IF_EXIST);
    }


    public List<News> getTimeline() {
        return newsDao.listAll();
    }


    /**
     * Does nothing when the user is not stored; otherwise it saves the user back with the new
     * followed flag.
     */
    public void updateFollowed(long userId, boolean isFollowed) {
        Optional<User> userOptional = getUser(userId);
        if (userOptional.isPresent()) {
            User user = userOptional.get();
            user.setFollowed(isFollowed);
            StormHelper.save(userDao, user, UPDATE_IF_EXIST);
        }
    }

    private String wrapByApos(Object value) {
        return String.format("'%s'", value);
    }

    /**
     * Old rows are removed by the user's side column plus direction, so followers and followings
     * of the same user are cleaned up separately.
     */
    private void saveLinkedUsers(long userId, List<LinkedUser> linkedUsers, boolean cleanPrevious, Direction direction) {
        checkNotNull(linkedUsers, "Users must not be null!");

        if (cleanPrevious) {
            String condition = new Where()
                    .addEqual(getAssignedToColumn(direction).toString(), userId)
                    .addEqual(LinkedUserTable.Columns.DIRECTION.toString(), direction.toString())
                    .build();
            StormHelper.deleteAllWithCondition(getDB(), linkedUserDao, condition);
        }

        // Any link whose side does not match userId throws here, after the delete above has
        // already run and before anything is inserted.
        setDirectionAndCheckUserId(direction, linkedUsers, userId);

        StormHelper.saveMany(getDB(), linkedUserDao, linkedUsers, THROW_IF_EXIST);
    }

    private List<LinkedUser> getLinkedUsers(long userId, Direction direction) {
        return linkedUserDao.load()
                .eq(getAssignedToColumn(direction), userId)
                .eq(LinkedUserTable.Columns.DIRECTION, direction)
                .list();
    }

    /**
     * Gives the column that holds the owning user: followers of user 5 are rows with FOLLOWING = 5
     * and direction FOLLOWER, while followings of user 5 are rows with FOLLOWER = 5.
     */
    private Column getAssignedToColumn(Direction direction) {
        return direction == Direction.FOLLOWER ?
                LinkedUserTable.Columns.FOLLOWING :
                LinkedUserTable.Columns.FOLLOWER;
    }

    /**
     * Changes the caller's LinkedUser objects by setting their direction, which getLinkedUsers
     * later filters on.
     */
    private void setDirectionAndCheckUserId(Direction direction, List<LinkedUser> linkedUsers, long userId) {
        for (LinkedUser linkedUser: linkedUsers) {
            checkArgument(direction == Direction.FOLLOWER ?
                            linkedUser.getFollowing() == userId:
                            linkedUser.getFollower() == userId);
            linkedUser.setDirection(direction);
        }
    }

    /**
     * Reads the first column of the first row and returns 0 when the cursor is null or has no
     * rows; it uses the writable database.
     */
    private int getMaxPhotoTopPosition() {
        String rawQuery = Sql.newSelectMaxValueQuery(PhotoRatingTable.Columns.POSITION, photoRatingTable.getTableName());
        Cursor cursor = getDB().rawQuery(rawQuery, null);
        int maxPosition = 0;
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            maxPosition = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return maxPosition;
    }

    private SQLiteDatabase getDB() {
        return databaseHelper.getWritableDatabase();
    }

    private SQLiteDatabase getReadableDB() {
        return databaseHelper.getReadableDatabase();
    }

    /**
     * Shared by the comment save: it can first delete every row whose foreign key column equals
     * foreignKeyValue, then it saves the list with the given strategy in one transaction.
     */
    private <T> void saveList(List<T> objects, SQLiteDao<T> dao, boolean cleanPrevious, Column foreignTableColumn, long foreignKeyValue, SavingStrategy savingStrategy) {
        checkNotNull(objects, "List of objects must not be null!");

        if (cleanPrevious) {
            StormHelper.deleteAllWithColumnValue(getDB(), dao, foreignTableColumn, foreignKeyValue);
        }

        StormHelper.saveMany(getDB(), dao, objects, savingStrategy);
    }

    private Cursor rawQuery(String sql) {
        return getReadableDB().rawQuery(sql, null);
    }
}
