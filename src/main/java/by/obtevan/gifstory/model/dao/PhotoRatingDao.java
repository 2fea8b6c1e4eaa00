/*
 * Data-access object for PhotoRating rows. It gets its database helper from GifstoryDBFactory for
 * the given Context and maps rows through a new PhotoRatingTable on each getTableHelper call.
 */
package by.obtevan.gifstory.model.dao;

import android.content.Context;

import by.obtevan.gifstory.dao.GifstoryDBFactory;
import by.obtevan.gifstory.model.PhotoRating;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class PhotoRatingDao extends SQLiteDao<PhotoRating> {

    @Override
    public DatabaseHelper getDbHelper(Context ctx) {
        return GifstoryDBFactory.getDatabaseHelper(ctx);
    }

    @Override
    public TableHelper getTableHelper() {
        return new PhotoRatingTable();
    }

    public PhotoRatingDao(Context ctx) {
        super(ctx);
    }
}
