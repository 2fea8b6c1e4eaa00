/*
 * Static helpers for Storm DAOs that Storage builds on: an id lookup wrapped in Optional, deletes
 * by column value or by raw condition, query-to-list conversions, and batch or single saves under
 * a SavingStrategy. The delete and batch-save helpers run their DAO calls between beginTransaction
 * and endTransaction on the given database.
 */
package by.obtevan.gifstory.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Optional;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.TableHelper.Column;

import java.util.List;

class StormHelper {

    private StormHelper() {
    }

    /**
     * dao.get returning null becomes Optional.absent, so callers can branch with isPresent.
     */
    static <T> Optional<T> getById(SQLiteDao<T> dao, long id) {
        T item = dao.get(id);
        return item == null ? Optional.<T>absent() : Optional.of(item);
    }

    static <T> void deleteAllWithColumnValue(SQLiteDatabase database, SQLiteDao<T> dao, Column column, Object columnValue) {
        String condition = Sql.newEqualsCondition(column, columnValue);
        deleteAllWithCondition(database, dao, condition);
    }

    /**
     * Loads the matching rows first and then deletes each one by its id. If any step throws,
     * setTransactionSuccessful is skipped, and endTransaction in the finally block rolls the
     * transaction back.
     */
    static <T> void deleteAllWithCondition(SQLiteDatabase database, SQLiteDao<T> dao, String condition) {
        database.beginTransaction();
        try {
            List<T> list = queryAsList(dao, condition);
            TableHelper tableHelper = dao.getTableHelper();
            for (T object : list) {
                long id = tableHelper.getId(object);
                dao.delete(id);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    static <T> List<T> queryAsList(SQLiteDao<T> dao, String condition) {
        Cursor cursor = dao.query(condition, null);
        return dao.asList(cursor);
    }

    static <T> List<T> rawQueryAsList(SQLiteDatabase sqLiteDatabase, SQLiteDao<T> dao, String rawSql) {
        Cursor cursor = sqLiteDatabase.rawQuery(rawSql, null);
        return dao.asList(cursor);
    }

    static <T> List<T> queryAsListWithLongColumnValue(SQLiteDao<T> dao, Column column, long columnValue) {
        return dao.load().eq(column, columnValue).list();
    }

    /**
     * The whole batch commits together or is rolled back when one save throws; an empty list just
     * commits an empty transaction.
     */
    static <T> void saveMany(SQLiteDatabase database, SQLiteDao<T> dao, List<T> objects, SavingStrategy savingStrategy) {
        database.beginTransaction();
        try {
            for (T object : objects) {
                save(dao, object, savingStrategy);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * THROW_IF_EXIST inserts without looking up the row. UPDATE_IF_EXIST updates an existing row
     * or else inserts it, and SKIP_IF_EXIST inserts only when no row with that id exists, leaving
     * an existing row untouched.
     */
    static <T> void save(SQLiteDao<T> dao, T object, SavingStrategy savingStrategy) {
        long id = dao.getTableHelper().getId(object);
        if (SavingStrategy.THROW_IF_EXIST.equals(savingStrategy)) {
            dao.insert(object);
        } else {
            T item = dao.get(id);
            boolean isExist = item != null;
            if (SavingStrategy.UPDATE_IF_EXIST.equals(savingStrategy)) {
                if (isExist) {
                    dao.update(object);
                } else {
                    dao.insert(object);
                }
            } else if (SavingStrategy.SKIP_IF_EXIST.equals(savingStrategy) && !isExist) {
                dao.insert(object);
            }
        }
    }

    /**
     * Empties each DAO's table in argument order, with no shared transaction.
     */
    static void deleteAll(SQLiteDao<?>... daos) {
        for (SQLiteDao<?> dao : daos) {
            dao.deleteAll();
        }
    }
}
