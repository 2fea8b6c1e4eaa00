/*
 * Maps UserPhoto objects onto a three-column SQLite table for the Storm TableHelper base class.
 * The Columns enum, the CREATE statement, getRowValues, bindRowValues and newInstance all use the
 * same order: _id, USERID, PHOTOID at array indexes 0–2. Rows pass as string arrays from
 * getRowValues to bindRowValues. Defaults come from a fresh UserPhoto, and buildFilter turns each
 * non-default field into an equality condition.
 */
package by.obtevan.gifstory.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import by.obtevan.gifstory.model.UserPhoto;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;

public class UserPhotoTable extends TableHelper<UserPhoto> {

    @Override
    public String getTableName() {
        return "UserPhoto";
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(UserPhoto obj) {
        return obj.getId();
    }

    @Override
    public void setId(UserPhoto obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
        // SQLite assigns _id through AUTOINCREMENT, while both link columns are NOT NULL, so an
        // insert that binds null at position 2 or 3 fails.
        return "CREATE TABLE IF NOT EXISTS UserPhoto(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,USERID INTEGER NOT NULL,PHOTOID INTEGER NOT NULL)";
    }

    @Override
    public String dropSql() {
        return "DROP TABLE IF EXISTS UserPhoto";
    }

    public enum Columns implements Column {
        _id, USERID, PHOTOID;
        /**
         * Sort clauses use the constant name as the column name, so the constant names must match
         * the SQL column names exactly.
         */
        @Override public String asc() { return name() + " ASC"; }
        @Override public String desc() { return name() + " DESC"; }
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        // No upgrade statement is supplied for any pair of versions.
        return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {
        String[] values = new String[getColumns().length];
        String[] defaultValues = getDefaultValues();
        // getColumnIndex gives -1 for a column missing from the cursor, and that slot takes its
        // default instead; for example, a cursor holding only USERID yields default _id and
        // PHOTOID values.
        int colIdx = c.getColumnIndex("_id");
        values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex("USERID");
        values[1] = colIdx < 0 ? defaultValues[1] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex("PHOTOID");
        values[2] = colIdx < 0 ? defaultValues[2] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        // InsertHelper positions start at 1, so array index i binds to position i+1, and a null
        // string binds SQL NULL.
        if (rowValues[0] == null) {
            insHelper.bindNull(1);
        } else {
            insHelper.bind(1, LongConverter.GET.fromString(rowValues[0]));
        }
        if (rowValues[1] == null) {
            insHelper.bindNull(2);
        } else {
            insHelper.bind(2, LongConverter.GET.fromString(rowValues[1]));
        }
        if (rowValues[2] == null) {
            insHelper.bindNull(3);
        } else {
            insHelper.bind(3, LongConverter.GET.fromString(rowValues[2]));
        }
    }

    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        UserPhoto defaultObj = new UserPhoto();
        // Each default is a no-arg UserPhoto's field, converted through the same SQL form that
        // getRowValues uses.
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getUserId()));
        values[2] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getPhotoId()));
        return values;
    }

    @Override
    public UserPhoto newInstance(Cursor c) {
        UserPhoto obj = new UserPhoto();
        // Columns are read by position rather than by name, so the cursor must hold all three
        // columns in table order.
        obj.setId(c.getLong(0));
        obj.setUserId(c.getLong(1));
        obj.setPhotoId(c.getLong(2));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(UserPhoto obj) {
        ContentValues cv = new ContentValues();
        // _id is included with the other columns, so these values also carry the id.
        cv.put("_id", obj.getId());
        cv.put("USERID", obj.getUserId());
        cv.put("PHOTOID", obj.getPhotoId());
        return cv;
    }

    @Override
    public Query<UserPhoto> buildFilter(Query<UserPhoto> filter, UserPhoto obj) {
        // A field equal to a fresh object's value counts as unset and adds no condition, so a real
        // value that equals the default cannot be filtered on.
        UserPhoto defaultObj = new UserPhoto();
        if (obj.getId() != defaultObj.getId())
            filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
        if (obj.getUserId() != defaultObj.getUserId())
            filter = filter.eq(Columns.USERID, LongConverter.GET.toSql(obj.getUserId()));
        if (obj.getPhotoId() != defaultObj.getPhotoId())
            filter = filter.eq(Columns.PHOTOID, LongConverter.GET.toSql(obj.getPhotoId()));
        return filter;
    }
}
