/*
 * Storm DAO for Feed: it gets the shared database helper from GifstoryDBFactory and a FeedTable
 * for column mapping, while all querying and saving comes from SQLiteDao.
 */
package by.obtevan.gifstory.model.dao;

import android.content.Context;

import by.obtevan.gifstory.dao.GifstoryDBFactory;
import by.obtevan.gifstory.model.Feed;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedDao extends SQLiteDao<Feed> {

    public FeedDao(final Context ctx) {
        super(ctx);
    }

    @Override
    public DatabaseHelper getDbHelper(final Context ctx) {
        return GifstoryDBFactory.getDatabaseHelper(ctx);
    }

    @Override
    public TableHelper getTableHelper() {
        return new FeedTable();
    }

}
