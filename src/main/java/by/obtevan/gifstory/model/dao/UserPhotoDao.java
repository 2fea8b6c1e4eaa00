/*
 * Gives SQLiteDao access to UserPhoto rows by pairing the database helper that GifstoryDBFactory
 * returns for the context with a UserPhotoTable, created anew on each getTableHelper call.
 */
package by.obtevan.gifstory.model.dao;

import android.content.Context;

import by.obtevan.gifstory.dao.GifstoryDBFactory;
import by.obtevan.gifstory.model.UserPhoto;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class UserPhotoDao extends SQLiteDao<UserPhoto> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GifstoryDBFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper<UserPhoto> getTableHelper() {
		return new UserPhotoTable();
	}

	public UserPhotoDao(Context ctx) {
		super(ctx);
	}

}
