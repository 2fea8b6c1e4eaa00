/*
 * Gives SQLiteDao access to Raiting rows by pairing the database helper that GifstoryDBFactory
 * returns for the context with a RaitingTable, created anew on each getTableHelper call.
 */
package by.obtevan.gifstory.model.dao;

import android.content.Context;

import by.obtevan.gifstory.dao.GifstoryDBFactory;
import by.obtevan.gifstory.model.Raiting;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class RaitingDao extends SQLiteDao<Raiting> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GifstoryDBFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper<Raiting> getTableHelper() {
		return new RaitingTable();
	}

	public RaitingDao(Context ctx) {
		super(ctx);
	}

}
