/*
 * Gives PhotoLike entities storm's SQLite data access by pairing the shared GifstoryDBFactory
 * database helper with the PhotoLikeTable mapping.
 */
package by.obtevan.gifstory.model.dao;

import android.content.Context;

import by.obtevan.gifstory.dao.GifstoryDBFactory;
import by.obtevan.gifstory.model.PhotoLike;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class PhotoLikeDao extends SQLiteDao<PhotoLike> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GifstoryDBFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper<PhotoLike> getTableHelper() {
		// A new PhotoLikeTable is built on each call.
		return new PhotoLikeTable();
	}

	public PhotoLikeDao(Context ctx) {
		super(ctx);
	}
	
}
