/*
 * Sets up Storm's database helper with a fixed database name and version, and picks the
 * DROP_CREATE upgrade strategy, so a version change recreates the tables instead of migrating the
 * stored data.
 */
package by.obtevan.gifstory.dao;

import android.content.Context;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class StormDatabaseHelper extends DatabaseHelper {

    public static final String DATABASE_NAME = "gifstoryDB";
    public static final int DATABASE_VERSION = 28;

    public StormDatabaseHelper(Context ctx, DatabaseFactory dbFactory) {
        super(ctx, dbFactory);
    }

    @Override
    public UpgradeStrategy getUpgradeStrategy() {
        return UpgradeStrategy.DROP_CREATE;
    }

}
