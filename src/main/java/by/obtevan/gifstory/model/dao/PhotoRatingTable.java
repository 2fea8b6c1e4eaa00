/*
 * Maps PhotoRating objects to and from rows of the PhotoRating SQLite table for the storm
 * TableHelper base class. The table holds an autoincrement _id, a PHOTOID and an integer POSITION,
 * all NOT NULL. createSql and the Columns enum share one column order, and the row-value, binding
 * and cursor methods below depend on it by slot or position. buildFilter turns the non-default
 * fields of a sample object into equality conditions on a Query.
 */
package by.obtevan.gifstory.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import by.obtevan.gifstory.model.PhotoRating;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;

public class PhotoRatingTable extends TableHelper<PhotoRating> {
    @Override
    public String getTableName() {
        return "PhotoRating";
    }

    /**
     * The constant order must match createSql, since values are addressed by position. name()
     * doubles as the SQL column name, so POSITION.desc() yields "POSITION DESC".
     */
    public enum Columns implements Column {
        _id,
        PHOTOID,
        POSITION;
        @Override public String asc() { return name() + " ASC"; }
        @Override public String desc() { return name() + " DESC"; }
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(PhotoRating obj) {
        return obj.getId();
    }

    @Override
    public void setId(PhotoRating obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
    	StringBuilder s = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
    	s.append("PhotoRating");
    	s.append("(");
        s.append(PhotoRatingTable.Columns._id.name()).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        s.append(",PHOTOID INTEGER NOT NULL");
        s.append(",POSITION INTEGER NOT NULL");
        s.append(")");
        return s.toString();
    }

    @Override
    public String dropSql() {
        StringBuilder s = new StringBuilder("DROP TABLE IF EXISTS ");
        s.append("PhotoRating");
        return s.toString();
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
    	return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {
        // Slots 0 to 2 follow the Columns order, and each column is located by name. When the
        // cursor lacks a column (index -1), the slot takes the value from getDefaultValues.
        String[] values = new String[getColumns().length];
        String[] defaultValues = getDefaultValues();
        int colIdx;
        colIdx = c.getColumnIndex("_id");
        values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex("PHOTOID");
        values[1] = colIdx < 0 ? defaultValues[1] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex("POSITION");
        // POSITION is an int field, so it is read with getIntOrNull and IntegerConverter, while
        // both id columns go through LongConverter.
        values[2] = colIdx < 0 ? defaultValues[2] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        // InsertHelper positions are 1-based, so slot 0 binds to position 1. A null slot binds SQL
        // NULL instead of being parsed.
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
            insHelper.bind(3, IntegerConverter.GET.fromString(rowValues[2]));
        }
    }

    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        // Defaults are whatever a freshly built PhotoRating holds, converted the same way as real
        // rows.
        PhotoRating defaultObj = new PhotoRating();
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getPhotoId()));
        values[2] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getPosition()));
        return values;
    }

    @Override
    public PhotoRating newInstance(Cursor c) {
        PhotoRating obj = new PhotoRating();
        // Reads columns 0, 1 and 2 by position, so the cursor must list _id, PHOTOID and POSITION
        // in that order.
        obj.setId(c.getLong(0));
        obj.setPhotoId(c.getLong(1));
        obj.setPosition(c.getInt(2));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(PhotoRating obj) {
        ContentValues cv = new ContentValues();
        cv.put("_id", obj.getId());
        cv.put("PHOTOID", obj.getPhotoId());
        cv.put("POSITION", obj.getPosition());
        return cv;
    }

    @Override
    public Query<PhotoRating> buildFilter(Query<PhotoRating> f, PhotoRating obj) {
        // Only fields that differ from a fresh PhotoRating become conditions, so a default value
        // cannot be matched this way. For example, a sample with only position set to 3 adds the
        // single condition POSITION = 3, leaving _id and PHOTOID unfiltered.
        PhotoRating defaultObj = new PhotoRating();
        if (obj.getId() != defaultObj.getId()) {
            f = f.eq(PhotoRatingTable.Columns._id, LongConverter.GET.toSql(obj.getId()));
        }
        if (obj.getPhotoId() != defaultObj.getPhotoId()) {
            f = f.eq(PhotoRatingTable.Columns.PHOTOID, LongConverter.GET.toSql(obj.getPhotoId()));
        }
        if (obj.getPosition() != defaultObj.getPosition()) {
            f = f.eq(PhotoRatingTable.Columns.POSITION, IntegerConverter.GET.toSql(obj.getPosition()));
        }
        return f;
    }
}
