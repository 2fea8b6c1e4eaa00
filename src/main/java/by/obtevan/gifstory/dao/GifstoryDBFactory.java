/*
 * Supplies the Storm ORM with the database name, schema version and table helpers, and keeps one
 * process-wide DatabaseHelper built from a private instance of this factory. Callers reach the
 * database only through getDatabaseHelper, which creates the helper lazily on first use.
 */
package by.obtevan.gifstory.dao;

import android.content.Context;

import by.obtevan.gifstory.model.dao.CommentTable;
import by.obtevan.gifstory.model.dao.FeedTable;
import by.obtevan.gifstory.model.dao.LinkedUserTable;
import by.obtevan.gifstory.model.dao.NewsTable;
import by.obtevan.gifstory.model.dao.PhotoLikeTable;
import by.obtevan.gifstory.model.dao.PhotoRatingTable;
import by.obtevan.gifstory.model.dao.PhotoTable;
import by.obtevan.gifstory.model.dao.RaitingTable;
import by.obtevan.gifstory.model.dao.UserPhotoTable;
import by.obtevan.gifstory.model.dao.UserTable;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class GifstoryDBFactory implements DatabaseFactory {
    private static final String DB_NAME = "gifstoryDB";

    private static final int DB_VERSION = 28;

    /**
     * One helper per table; getTableHelpers returns this array itself, so every caller shares the
     * same instance.
     */
    private static final TableHelper[] TABLE_HELPERS = {
            new PhotoTable(),
            new PhotoLikeTable(),
            new UserPhotoTable(),
            new UserTable(),
            new RaitingTable(),
            new LinkedUserTable(),
            new CommentTable(),
            new PhotoRatingTable(),
            new FeedTable(),
            new NewsTable()
    };

    /**
     * volatile so that the double-checked locking in getDatabaseHelper hands other threads a fully
     * built helper.
     */
    private static volatile DatabaseHelper mInstance;

    private GifstoryDBFactory() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating a helper; the helper receives ctx.getApplicationContext() rather than ctx itself.
     */
    public static DatabaseHelper getDatabaseHelper(Context ctx) {
        if (mInstance == null) {
            synchronized (GifstoryDBFactory.class) {
                if (mInstance == null) {
                    mInstance = new StormDatabaseHelper(ctx.getApplicationContext(), new GifstoryDBFactory());
                }
            }
        }

        return mInstance;
    }

    @Override
    public String getName() {
        return DB_NAME;
    }

    @Override
    public int getVersion() {
        return DB_VERSION;
    }

    @Override
    public TableHelper[] getTableHelpers() {
        return TABLE_HELPERS;
    }
}
