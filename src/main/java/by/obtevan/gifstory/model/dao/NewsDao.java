/*
 * Gives News entities storm's SQLite data access by pairing the shared database helper from
 * GifstoryDBFactory with the NewsTable column mapping.
 */
package by.obtevan.gifstory.model.dao;

import android.content.Context;

import by.obtevan.gifstory.dao.GifstoryDBFactory;
import by.obtevan.gifstory.model.News;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class NewsDao extends SQLiteDao<News> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GifstoryDBFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper<News> getTableHelper() {
		// A new NewsTable is built on each call.
		return new NewsTable();
	}

	public NewsDao(Context ctx) {
		super(ctx);
	}
	
}
