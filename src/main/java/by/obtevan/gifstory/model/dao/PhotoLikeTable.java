/*
 * Maps PhotoLike objects to and from rows of the PhotoLike SQLite table for the storm TableHelper
 * base class. createSql lists five columns in the same order as the Columns enum. getRowValues,
 * bindRowValues, getDefaultValues and newInstance all depend on that order, whether by array slot,
 * 1-based bind position or 0-based cursor position. The AssignTo enum is stored as its name() text
 * in ASSIGNTO. buildFilter turns the non-default fields of a sample object into equality
 * conditions.
 */
package by.obtevan.gifstory.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import by.obtevan.gifstory.model.PhotoLike;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class PhotoLikeTable extends TableHelper<PhotoLike> {
    @Override
    public String getTableName() {
        return "PhotoLike";
    }

    /**
     * The constant order must match the column order in createSql, because other methods address
     * columns by position. name() is used as the SQL column name, so PHOTOID.asc() yields "PHOTOID
     * ASC".
     */
    public enum Columns implements Column {
        _id,
        PHOTOID,
        USERID,
        NICKNAME,
        ASSIGNTO;
        @Override public String asc() { return name() + " ASC"; }
        @Override public String desc() { return name() + " DESC"; }
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(PhotoLike obj) {
        return obj.getId();
    }

    @Override
    public void setId(PhotoLike obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
    	StringBuilder s = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
    	s.append("PhotoLike");
    	s.append("(");
        // _id is the AUTOINCREMENT primary key. PHOTOID and USERID are NOT NULL, while NICKNAME
        // and ASSIGNTO may hold NULL.
        s.append(PhotoLikeTable.Columns._id.name()).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        s.append(",PHOTOID INTEGER NOT NULL");
        s.append(",USERID INTEGER NOT NULL");
        s.append(",NICKNAME TEXT");
        s.append(",ASSIGNTO TEXT");
        s.append(")");
        return s.toString();
    }

    @Override
    public String dropSql() {
        StringBuilder s = new StringBuilder("DROP TABLE IF EXISTS ");
        s.append("PhotoLike");
        return s.toString();
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
    	return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {
        // Each slot is found by column name, so the cursor may hold some or all columns in any
        // order. A column that is absent (index -1) takes its value from getDefaultValues instead,
        // and slots 0 to 4 follow the Columns order.
        String[] values = new String[getColumns().length];
        String[] defaultValues = getDefaultValues();
        int colIdx;
        colIdx = c.getColumnIndex("_id");
        values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex("PHOTOID");
        values[1] = colIdx < 0 ? defaultValues[1] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex("USERID");
        values[2] = colIdx < 0 ? defaultValues[2] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex("NICKNAME");
        values[3] = colIdx < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("ASSIGNTO");
        // ASSIGNTO already holds text, an enum name, so it is copied without a converter.
        values[4] = colIdx < 0 ? defaultValues[4] : getStringOrNull(c, colIdx);
        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        // Bind positions are 1-based, so rowValues[0] goes to position 1 and so on. A null slot
        // binds SQL NULL rather than going through a converter.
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
        if (rowValues[3] == null) {
            insHelper.bindNull(4);
        } else {
            insHelper.bind(4, StringConverter.GET.fromString(rowValues[3]));
        }
        if (rowValues[4] == null) {
            insHelper.bindNull(5);
        } else {
            insHelper.bind(5, rowValues[4]);
        }
    }

    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        // Defaults are whatever a freshly built PhotoLike holds, passed through the same
        // converters as real rows so they share the string form that getRowValues produces.
        PhotoLike defaultObj = new PhotoLike();
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getPhotoId()));
        values[2] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getUserId()));
        values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getNickname()));
        values[4] = defaultObj.getAssignTo()==null ? null : defaultObj.getAssignTo().name();
        return values;
    }

    @Override
    public PhotoLike newInstance(Cursor c) {
        PhotoLike obj = new PhotoLike();
        // Reads by position, not by name, so the cursor must list all five columns in table order.
        obj.setId(c.getLong(0));
        obj.setPhotoId(c.getLong(1));
        obj.setUserId(c.getLong(2));
        obj.setNickname(c.getString(3));
        // A NULL ASSIGNTO stays null. Any other stored text must exactly match an AssignTo
        // constant name, because valueOf throws IllegalArgumentException otherwise.
        obj.setAssignTo(c.isNull(4) ? null : PhotoLike.AssignTo.valueOf(c.getString(4)));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(PhotoLike obj) {
        ContentValues cv = new ContentValues();
        cv.put("_id", obj.getId());
        cv.put("PHOTOID", obj.getPhotoId());
        cv.put("USERID", obj.getUserId());
        cv.put("NICKNAME", obj.getNickname());
        cv.put("ASSIGNTO", obj.getAssignTo()==null ? null :  obj.getAssignTo().name());
        return cv;
    }

    @Override
    public Query<PhotoLike> buildFilter(Query<PhotoLike> f, PhotoLike obj) {
        // Only fields that differ from a fresh PhotoLike become conditions, so a field at its
        // default is not filtered on and the default value itself cannot be searched for. For
        // example, a sample with only photoId set to 7 yields the single condition PHOTOID = 7.
        PhotoLike defaultObj = new PhotoLike();
        if (obj.getId() != defaultObj.getId()) {
            f = f.eq(PhotoLikeTable.Columns._id, LongConverter.GET.toSql(obj.getId()));
        }
        if (obj.getPhotoId() != defaultObj.getPhotoId()) {
            f = f.eq(PhotoLikeTable.Columns.PHOTOID, LongConverter.GET.toSql(obj.getPhotoId()));
        }
        if (obj.getUserId() != defaultObj.getUserId()) {
            f = f.eq(PhotoLikeTable.Columns.USERID, LongConverter.GET.toSql(obj.getUserId()));
        }
        if (obj.getNickname() != defaultObj.getNickname()) {
            f = f.eq(PhotoLikeTable.Columns.NICKNAME, StringConverter.GET.toSql(obj.getNickname()));
        }
        if (obj.getAssignTo() != defaultObj.getAssignTo()) {
            f = f.eq(PhotoLikeTable.Columns.ASSIGNTO, obj.getAssignTo()==null ? null :  obj.getAssignTo().name());
        }
        return f;
    }
}
