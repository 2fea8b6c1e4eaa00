/*
 * Maps Feed objects to the two-column SQLite table "Feed" for the Storm ORM. The order of the
 * Columns enum sets array index 0–1, bind position 1–2 and cursor index in each method. Row values
 * move through strings, and getDefaultValues uses a fresh Feed as the fallback when the cursor has
 * no column. buildFilter adds an equality condition for each field that differs from a fresh Feed.
 */
package by.obtevan.gifstory.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import by.obtevan.gifstory.model.Feed;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;

public class FeedTable extends TableHelper<Feed> {

    /**
     * Declaration order must match createSql and the indexes used in every method below.
     */
    public enum Columns implements Column {

        _id,
        PHOTOID;
        @Override public String asc() { return name() + " ASC"; }
        @Override public String desc() { return name() + " DESC"; }
    }

    @Override
    public String getTableName() {
        return "Feed";
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(Feed obj) {
        return obj.getId();
    }

    @Override
    public void setId(Feed obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
        // Only PHOTOID is stored beside the autoincrement key, and it may not be null.
        return "CREATE TABLE IF NOT EXISTS Feed("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "PHOTOID INTEGER NOT NULL"

                + ")";
    }

    @Override
    public String dropSql() {
        return "DROP TABLE IF EXISTS Feed";
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {

        return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {

        String[] values = new String[getColumns().length];
        // default values:
        String[] d = getDefaultValues();
        int i;

        // _id
        i = c.getColumnIndex("_id");
        // -1 from getColumnIndex means the cursor lacks _id, so the fresh Feed's id string is
        // used.
        values[0] = (i < 0) ? d[0] : LongConverter.GET.toString(
                getLongOrNull(c, i));
        // PHOTOID
        i = c.getColumnIndex("PHOTOID");
        values[1] = (i < 0) ? d[1] : LongConverter.GET.toString(
                getLongOrNull(c, i));

        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {

        // _id
        if (rowValues[0] == null) {
            // Bind positions start at 1; a null PHOTOID string binds NULL, which the NOT NULL
            // constraint refuses.
            insHelper.bindNull(1);
        } else {
            insHelper.bind(1,
                    LongConverter.GET.fromString(rowValues[0]));
        }
        // PHOTOID
        if (rowValues[1] == null) {
            insHelper.bindNull(2);
        } else {
            insHelper.bind(2,
                    LongConverter.GET.fromString(rowValues[1]));
        }
    }

    @Override
    public String[] getDefaultValues() {

        String[] values = new String[getColumns().length];
        Feed defaultObj = new Feed();

        // _id
        values[0] = LongConverter.GET
                .toString((LongConverter.GET
                        .toSql(defaultObj.getId())));
        // PHOTOID
        values[1] = LongConverter.GET
                .toString((LongConverter.GET
                        .toSql(defaultObj.getPhotoId())));

        return values;
    }

    @Override
    public Feed newInstance(Cursor c) {

        Feed obj = new Feed();

        // Reads by position, so the cursor must list _id first and PHOTOID second.
        obj.setId(c.getLong(0));
        obj.setPhotoId(c.getLong(1));

        return obj;
    }

    @Override
    public ContentValues getEditableValues(Feed obj) {

        ContentValues cv = new ContentValues();

        // Puts _id with the photo id, so the written values keep the object's current id.
        cv.put("_id", obj.getId());
        cv.put("PHOTOID", obj.getPhotoId());

        return cv;
    }

    @Override
    public Query<Feed> buildFilter(Query<Feed> fb, Feed obj) {

        Feed defaultObj = new Feed();
        // A field adds a condition only if it differs from a fresh Feed; a photoId equal to the
        // default value cannot be filtered on.
        if (obj.getId() != defaultObj.getId()) {
            fb = fb.eq(Columns._id,
                    LongConverter.GET.toSql(obj.getId()));
        }

        if (obj.getPhotoId() != defaultObj.getPhotoId()) {
            fb = fb.eq(Columns.PHOTOID,
                    LongConverter.GET.toSql(obj.getPhotoId()));
        }
        return fb;
    }
}
