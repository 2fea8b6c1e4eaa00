/*
 * Gives SQLiteDao access to User rows by pairing the database helper that GifstoryDBFactory
 * returns for the context with a UserTable, created anew on each getTableHelper call.
 */
package by.obtevan.gifstory.model.dao;

import android.content.Context;

import by.obtevan.gifstory.dao.GifstoryDBFactory;
import by.obtevan.gifstory.model.User;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class UserDao extends SQLiteDao<User> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GifstoryDBFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper<User> getTableHelper() {
		return new UserTable();
	}

	public UserDao(Context ctx) {
		super(ctx);
	}

}
