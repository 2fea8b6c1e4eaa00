/*
 * Maps Comment objects to and from the SQLite table "Comment" for the Storm ORM. The order of the
 * Columns enum fixes every position used below: indexes 0–7 in string row arrays, insert bind
 * positions 1–8, and the cursor indexes read by newInstance. getRowValues and bindRowValues turn a
 * row into strings and back, and both use getDefaultValues, which is built from a fresh Comment.
 * buildFilter turns each field that differs from a fresh Comment into an equality condition.
 */
package by.obtevan.gifstory.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import by.obtevan.gifstory.model.Comment;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class CommentTable extends TableHelper<Comment> {

    /**
     * Declaration order must match createSql and the array indexes in each method, so a new or
     * reordered column has to be changed in every method below.
     */
    public enum Columns implements Column {

        _id,
        PHOTOID,
        BODY,
        DATECREATEDASSTRING,
        USERMENTIONS,
        AUTHORID,
        AUTHORNICKNAME,
        AUTHORAVATAR;
        /**
         * Builds ORDER BY fragments from the constant name, for example "BODY ASC".
         */
        @Override public String asc() { return name() + " ASC"; }
        @Override public String desc() { return name() + " DESC"; }
    }

    @Override
    public String getTableName() {
        return "Comment";
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(Comment obj) {
        return obj.getId();
    }

    @Override
    public void setId(Comment obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
        // _id is assigned by SQLite when it autoincrements; PHOTOID and AUTHORID must not be null,
        // and the text columns may hold NULL.
        return "CREATE TABLE IF NOT EXISTS Comment("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "PHOTOID INTEGER NOT NULL,"
                + "BODY TEXT,"
                + "DATECREATEDASSTRING TEXT,"
                + "USERMENTIONS TEXT,"
                + "AUTHORID INTEGER NOT NULL,"
                + "AUTHORNICKNAME TEXT,"
                + "AUTHORAVATAR TEXT"

                + ")";
    }

    @Override
    public String dropSql() {
        return "DROP TABLE IF EXISTS Comment";
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {

        // Gives no upgrade statement for any pair of versions.
        return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {

        // Sized from getColumns, so slot k belongs to the k-th Columns constant.
        String[] values = new String[getColumns().length];
        // default values:
        String[] d = getDefaultValues();
        int i;

        // _id
        i = c.getColumnIndex("_id");
        // getColumnIndex returns -1 when the cursor lacks the column, and the default string is
        // used instead. So a cursor without BODY gives a fresh Comment's body. Otherwise the long,
        // or null, is turned into a string.
        values[0] = (i < 0) ? d[0] : LongConverter.GET.toString(
                getLongOrNull(c, i));
        // PHOTOID
        i = c.getColumnIndex("PHOTOID");
        values[1] = (i < 0) ? d[1] : LongConverter.GET.toString(
                getLongOrNull(c, i));
        // BODY
        i = c.getColumnIndex("BODY");
        values[2] = (i < 0) ? d[2] : StringConverter.GET.toString(
                getStringOrNull(c, i));
        // DATECREATEDASSTRING
        i = c.getColumnIndex("DATECREATEDASSTRING");
        values[3] = (i < 0) ? d[3] : StringConverter.GET.toString(
                getStringOrNull(c, i));
        // USERMENTIONS
        i = c.getColumnIndex("USERMENTIONS");
        values[4] = (i < 0) ? d[4] : StringConverter.GET.toString(
                getStringOrNull(c, i));
        // AUTHORID
        i = c.getColumnIndex("AUTHORID");
        values[5] = (i < 0) ? d[5] : LongConverter.GET.toString(
                getLongOrNull(c, i));
        // AUTHORNICKNAME
        i = c.getColumnIndex("AUTHORNICKNAME");
        values[6] = (i < 0) ? d[6] : StringConverter.GET.toString(
                getStringOrNull(c, i));
        // AUTHORAVATAR
        i = c.getColumnIndex("AUTHORAVATAR");
        values[7] = (i < 0) ? d[7] : StringConverter.GET.toString(
                getStringOrNull(c, i));

        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {

        // _id
        if (rowValues[0] == null) {
            // Insert bind positions are 1-based, so rowValues[0] goes to position 1. A null string
            // binds SQL NULL, which the NOT NULL columns PHOTOID and AUTHORID refuse on insert.
            insHelper.bindNull(1);
        } else {
            // LongConverter parses the string produced by getRowValues back into a long.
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
        // BODY
        if (rowValues[2] == null) {
            insHelper.bindNull(3);
        } else {
            insHelper.bind(3,
                    StringConverter.GET.fromString(rowValues[2]));
        }
        // DATECREATEDASSTRING
        if (rowValues[3] == null) {
            insHelper.bindNull(4);
        } else {
            insHelper.bind(4,
                    StringConverter.GET.fromString(rowValues[3]));
        }
        // USERMENTIONS
        if (rowValues[4] == null) {
            insHelper.bindNull(5);
        } else {
            insHelper.bind(5,
                    StringConverter.GET.fromString(rowValues[4]));
        }
         // AUTHORID
        if (rowValues[5] == null) {
            insHelper.bindNull(6);
        } else {
            insHelper.bind(6,
                    LongConverter.GET.fromString(rowValues[5]));
        }
        // AUTHORNICKNAME
        if (rowValues[6] == null) {
            insHelper.bindNull(7);
        } else {
            insHelper.bind(7,
                    StringConverter.GET.fromString(rowValues[6]));
        }
        // AUTHORAVATAR
        if (rowValues[7] == null) {
            insHelper.bindNull(8);
        } else {
            insHelper.bind(8,
                    StringConverter.GET.fromString(rowValues[7]));
        }
    }

    @Override
    public String[] getDefaultValues() {

        String[] values = new String[getColumns().length];
        // Defaults come from a new Comment, so whatever its constructor sets becomes each column's
        // fallback value.
        Comment defaultObj = new Comment();

        // _id
        values[0] = LongConverter.GET
                .toString((LongConverter.GET
                        .toSql(defaultObj.getId())));
        // PHOTOID
        values[1] = LongConverter.GET
                .toString((LongConverter.GET
                        .toSql(defaultObj.getPhotoId())));
       // BODY
        values[2] = StringConverter.GET
                .toString((StringConverter.GET
                        .toSql(defaultObj.getBody())));

        // DATECREATEDASSTRING
        values[3] = StringConverter.GET
                .toString((StringConverter.GET
                        .toSql(defaultObj.getDateCreatedAsString())));
        // USERMENTIONS
        values[4] = StringConverter.GET
                .toString((StringConverter.GET
                        .toSql(defaultObj.getUserMentions())));
        // AUTHORID
        values[5] = LongConverter.GET
                .toString((LongConverter.GET
                        .toSql(defaultObj.getAuthorId())));
        // AUTHORNICKNAME
        values[6] = StringConverter.GET
                .toString((StringConverter.GET
                        .toSql(defaultObj.getAuthorNickName())));
        // AUTHORAVATAR
        values[7] = StringConverter.GET
                .toString((StringConverter.GET
                        .toSql(defaultObj.getAuthorAvatar())));

        return values;
    }

    @Override
    public Comment newInstance(Cursor c) {

        Comment obj = new Comment();

        // Reads by position, not by column name, so the cursor must list columns in Columns order,
        // as a full select on this table does; any other projection puts values into the wrong
        // fields.
        obj.setId(c.getLong(0));
        obj.setPhotoId(c.getLong(1));
        obj.setBody(c.getString(2));
        obj.setDateCreatedAsString(c.getString(3));
        obj.setUserMentions(c.getString(4));
        obj.setAuthorId(c.getLong(5));
        obj.setAuthorNickName(c.getString(6));
        obj.setAuthorAvatar(c.getString(7));

        return obj;
    }

    @Override
    public ContentValues getEditableValues(Comment obj) {

        ContentValues cv = new ContentValues();

        // Includes _id, so the values written carry the object's current id along with the other
        // fields.
        cv.put("_id", obj.getId());
        cv.put("PHOTOID", obj.getPhotoId());
        cv.put("BODY", obj.getBody());
        cv.put("DATECREATEDASSTRING", obj.getDateCreatedAsString());
        cv.put("USERMENTIONS", obj.getUserMentions());
        cv.put("AUTHORID", obj.getAuthorId());
        cv.put("AUTHORNICKNAME", obj.getAuthorNickName());
        cv.put("AUTHORAVATAR", obj.getAuthorAvatar());

        return cv;
    }

    @Override
    public Query<Comment> buildFilter(Query<Comment> fb, Comment obj) {

        // A fresh Comment is the reference: only fields whose value differs from it add a
        // condition. A field left at its default, for example photoId equal to the default
        // photoId, adds no condition and so cannot be filtered on.
        Comment defaultObj = new Comment();
        if (obj.getId() != defaultObj.getId()) {
            // Each eq returns the query that the next check builds on, so the conditions add up in
            // column order.
            fb = fb.eq(Columns._id,
                    LongConverter.GET.toSql(obj.getId()));
        }

        if (obj.getPhotoId() != defaultObj.getPhotoId()) {
            fb = fb.eq(Columns.PHOTOID,
                    LongConverter.GET.toSql(obj.getPhotoId()));
        }

        if (obj.getBody() != defaultObj.getBody()) {
            fb = fb.eq(Columns.BODY,
                    StringConverter.GET.toSql(obj.getBody()));
        }

        if (obj.getDateCreatedAsString() != defaultObj.getDateCreatedAsString()) {
            fb = fb.eq(Columns.DATECREATEDASSTRING,
                    StringConverter.GET.toSql(obj.getDateCreatedAsString()));
        }

        if (obj.getUserMentions() != defaultObj.getUserMentions()) {
            fb = fb.eq(Columns.USERMENTIONS,
                    StringConverter.GET.toSql(obj.getUserMentions()));
        }

        if (obj.getAuthorId() != defaultObj.getAuthorId()) {
            fb = fb.eq(Columns.AUTHORID,
                    LongConverter.GET.toSql(obj.getAuthorId()));
        }

        if (obj.getAuthorNickName() != defaultObj.getAuthorNickName()) {
            fb = fb.eq(Columns.AUTHORNICKNAME,
                    StringConverter.GET.toSql(obj.getAuthorNickName()));
        }

        if (obj.getAuthorAvatar() != defaultObj.getAuthorAvatar()) {
            fb = fb.eq(Columns.AUTHORAVATAR,
                    StringConverter.GET.toSql(obj.getAuthorAvatar()));
        }
        // With no field changed from the default, the query comes back unchanged and has no
        // conditions.
        return fb;
    }
}
