/*
 * Gives Photo entities storm's SQLite data access by pairing the shared database helper from
 * GifstoryDBFactory with the PhotoTable mapping.
 */
package by.obtevan.gifstory.model.dao;

import android.content.Context;

import by.obtevan.gifstory.dao.GifstoryDBFactory;
import by.obtevan.gifstory.model.Photo;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class PhotoDao extends SQLiteDao<Photo> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GifstoryDBFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper<Photo> getTableHelper() {
		// A new PhotoTable is built on each call.
		return new PhotoTable();
	}

	public PhotoDao(Context ctx) {
		super(ctx);
	}
}
