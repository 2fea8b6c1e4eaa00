/*
 * Maps Photo objects to and from rows of a SQLite table named Photo for the storm base classes.
 * The Columns enum fixes one column order, and the CREATE TABLE statement, the string row arrays,
 * the insert bind positions and the positional cursor reads all follow it, so index i means the
 * same column everywhere. Rows move either as Photo objects, through getEditableValues and
 * newInstance, or as arrays of strings, through getRowValues and bindRowValues. Converter classes
 * turn each typed value into text and back. Booleans are stored as integers, and default values
 * come from a freshly constructed Photo.
 */
package by.obtevan.gifstory.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import by.obtevan.gifstory.model.Photo;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class PhotoTable extends TableHelper<Photo> {

	/**
	 * Column names in table order. The ordinal i of each constant is the array slot in
	 * getRowValues and getDefaultValues, the cursor index in newInstance and bind position i + 1
	 * in bindRowValues. Adding or reordering constants must be matched in all of these and in
	 * createSql.
	 */
	public enum Columns implements Column {
		_id, LIKESCOUNT, COMMENTSCOUNT, PHOTOURL, CREATEDATEASSTRING, USERNAME, PREVIEW, ICON, SHOTURL, USERICON, USERID, LIKEDBYCURRENTUSER, VALID, COMMENTS, LIKERS;
		/**
		 * Builds an ORDER BY fragment from the constant name; for example, LIKESCOUNT.desc() gives
		 * "LIKESCOUNT DESC".
		 */
		@Override public String asc() { return name() + " ASC"; }
		@Override public String desc() { return name() + " DESC"; }
	};

	/**
	 * Must equal the table name used in createSql and dropSql.
	 */
	public String getTableName() {
		return "Photo";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(Photo obj) {
		return obj.getId();
	}

	public void setId(Photo obj, long id) {
		obj.setId(id);
	}

	/**
	 * _id is the autoincrement primary key declared in createSql, and getId and setId expose it on
	 * the Photo.
	 */
	public Column getIdCol() {
		return Columns._id;
	}

	public String createSql() {
		// IF NOT EXISTS lets this run without error against a database that already has the table.
		// The counts, USERID and the two flag columns are NOT NULL, while the text columns accept
		// null.
		return "CREATE TABLE IF NOT EXISTS Photo(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,LIKESCOUNT INTEGER NOT NULL,COMMENTSCOUNT INTEGER NOT NULL,PHOTOURL TEXT,CREATEDATEASSTRING TEXT,USERNAME TEXT,PREVIEW TEXT,ICON TEXT,SHOTURL TEXT,USERICON TEXT,USERID INTEGER NOT NULL,LIKEDBYCURRENTUSER INTEGER NOT NULL,VALID INTEGER NOT NULL,COMMENTS TEXT,LIKERS TEXT)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS Photo";
	}

	public String upgradeSql(int oldVersion, int newVersion) {
		// TODO Put an "ALTER TABLE ADD COLUMN " statement here
		return null;
	}

	/**
	 * Reads the current cursor row into strings, one per column, looking each column up by name so
	 * a cursor that lacks some columns still works. A missing column gives index -1 and takes the
	 * matching default from getDefaultValues, which builds a new Photo once per call.
	 */
	public String[] getRowValues(Cursor c) {
		int colIdx;
		String[] values = new String[getColumns().length];
		String[] defaultValues = getDefaultValues();
		colIdx = c.getColumnIndex("_id");
		values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("LIKESCOUNT");
		values[1] = colIdx < 0 ? defaultValues[1] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("COMMENTSCOUNT");
		values[2] = colIdx < 0 ? defaultValues[2] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("PHOTOURL");
		values[3] = colIdx < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("CREATEDATEASSTRING");
		values[4] = colIdx < 0 ? defaultValues[4] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("USERNAME");
		values[5] = colIdx < 0 ? defaultValues[5] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("PREVIEW");
		values[6] = colIdx < 0 ? defaultValues[6] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("ICON");
		values[7] = colIdx < 0 ? defaultValues[7] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("SHOTURL");
		values[8] = colIdx < 0 ? defaultValues[8] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("USERICON");
		values[9] = colIdx < 0 ? defaultValues[9] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("USERID");
		values[10] = colIdx < 0 ? defaultValues[10] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("LIKEDBYCURRENTUSER");
		// Flags are read as integers and rendered through BooleanConverter, matching the 1/0
		// storage written by getEditableValues.
		values[11] = colIdx < 0 ? defaultValues[11] : BooleanConverter.GET.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("VALID");
		values[12] = colIdx < 0 ? defaultValues[12] : BooleanConverter.GET.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("COMMENTS");
		values[13] = colIdx < 0 ? defaultValues[13] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("LIKERS");
		values[14] = colIdx < 0 ? defaultValues[14] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		return values;
	}

	/**
	 * Binds a string row laid out like the getRowValues output onto an insert. InsertHelper
	 * positions are 1-based, so slot i goes to position i + 1. A null slot binds SQL NULL, which
	 * the NOT NULL columns such as LIKESCOUNT or VALID reject when the insert runs.
	 */
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
		if (rowValues[0] == null) {
			insHelper.bindNull(1);
		} else {
			insHelper.bind(1, LongConverter.GET.fromString(rowValues[0]));
		}
		if (rowValues[1] == null) {
			insHelper.bindNull(2);
		} else {
			insHelper.bind(2, IntegerConverter.GET.fromString(rowValues[1]));
		}
		if (rowValues[2] == null) {
			insHelper.bindNull(3);
		} else {
			insHelper.bind(3, IntegerConverter.GET.fromString(rowValues[2]));
		}
		if (rowValues[3] == null) {
			insHelper.bindNull(4);
		} else {
			insHelper.bind(4, StringConverter.GET.fromString(rowValues[3]));
		}
		if (rowValues[4] == null) {
			insHelper.bindNull(5);
		} else {
			insHelper.bind(5, StringConverter.GET.fromString(rowValues[4]));
		}
		if (rowValues[5] == null) {
			insHelper.bindNull(6);
		} else {
			insHelper.bind(6, StringConverter.GET.fromString(rowValues[5]));
		}
		if (rowValues[6] == null) {
			insHelper.bindNull(7);
		} else {
			insHelper.bind(7, StringConverter.GET.fromString(rowValues[6]));
		}
		if (rowValues[7] == null) {
			insHelper.bindNull(8);
		} else {
			insHelper.bind(8, StringConverter.GET.fromString(rowValues[7]));
		}
		if (rowValues[8] == null) {
			insHelper.bindNull(9);
		} else {
			insHelper.bind(9, StringConverter.GET.fromString(rowValues[8]));
		}
		if (rowValues[9] == null) {
			insHelper.bindNull(10);
		} else {
			insHelper.bind(10, StringConverter.GET.fromString(rowValues[9]));
		}
		if (rowValues[10] == null) {
			insHelper.bindNull(11);
		} else {
			insHelper.bind(11, LongConverter.GET.fromString(rowValues[10]));
		}
		if (rowValues[11] == null) {
			insHelper.bindNull(12);
		} else {
			insHelper.bind(12, BooleanConverter.GET.fromString(rowValues[11]));
		}
		if (rowValues[12] == null) {
			insHelper.bindNull(13);
		} else {
			insHelper.bind(13, BooleanConverter.GET.fromString(rowValues[12]));
		}
		if (rowValues[13] == null) {
			insHelper.bindNull(14);
		} else {
			insHelper.bind(14, StringConverter.GET.fromString(rowValues[13]));
		}
		if (rowValues[14] == null) {
			insHelper.bindNull(15);
		} else {
			insHelper.bind(15, StringConverter.GET.fromString(rowValues[14]));
		}
	}

	/**
	 * Renders each field of a new Photo through the same converters used for real rows. This gives
	 * the fallback strings that getRowValues uses for absent columns.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		Photo defaultObj = new Photo();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
		values[1] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getLikesCount()));
		values[2] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getCommentsCount()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getPhotoUrl()));
		values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCreateDateAsString()));
		values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUsername()));
		values[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getPreview()));
		values[7] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getIcon()));
		values[8] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getShotUrl()));
		values[9] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUserIcon()));
		values[10] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getUserId()));
		values[11] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isLikedByCurrentUser()));
		values[12] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isValid()));
		values[13] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getComments()));
		values[14] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getLikers()));
		return values;
	}

	/**
	 * Reads by position, not by name, so the cursor must expose all fifteen columns in Columns
	 * order starting at index 0.
	 */
	public Photo newInstance(Cursor c) {
		Photo obj = new Photo();
		obj.setId(c.getLong(0));
		obj.setLikesCount(c.getInt(1));
		obj.setCommentsCount(c.getInt(2));
		obj.setPhotoUrl(c.getString(3));
		obj.setCreateDateAsString(c.getString(4));
		obj.setUsername(c.getString(5));
		obj.setPreview(c.getString(6));
		obj.setIcon(c.getString(7));
		obj.setShotUrl(c.getString(8));
		obj.setUserIcon(c.getString(9));
		obj.setUserId(c.getLong(10));
		// Only a stored 1 counts as true; 0, or any other integer such as 2, yields false.
		obj.setLikedByCurrentUser(c.getInt(11) == 1);
		obj.setValid(c.getInt(12) == 1);
		obj.setComments(c.getString(13));
		obj.setLikers(c.getString(14));
		return obj;
	}

	/**
	 * Collects every field, _id included, keyed by column name. Flags are written as 1 or 0 so
	 * that newInstance reads them back unchanged.
	 */
	public ContentValues getEditableValues(Photo obj) {
		ContentValues cv = new ContentValues();
		cv.put("_id", obj.getId());
		cv.put("LIKESCOUNT", obj.getLikesCount());
		cv.put("COMMENTSCOUNT", obj.getCommentsCount());
		cv.put("PHOTOURL", obj.getPhotoUrl());
		cv.put("CREATEDATEASSTRING", obj.getCreateDateAsString());
		cv.put("USERNAME", obj.getUsername());
		cv.put("PREVIEW", obj.getPreview());
		cv.put("ICON", obj.getIcon());
		cv.put("SHOTURL", obj.getShotUrl());
		cv.put("USERICON", obj.getUserIcon());
		cv.put("USERID", obj.getUserId());
		cv.put("LIKEDBYCURRENTUSER", obj.isLikedByCurrentUser() ? 1 : 0);
		cv.put("VALID", obj.isValid() ? 1 : 0);
		cv.put("COMMENTS", obj.getComments());
		cv.put("LIKERS", obj.getLikers());
		return cv;
	}

	/**
	 * Builds a query by example. Each field of obj that differs from the same field of a new Photo
	 * adds an equality condition on its column, and fields left at their defaults add none. For
	 * example, a Photo whose only changed field is userId, set to a value unlike the default,
	 * yields one condition on USERID. The result of each eq is assigned back to filter so the
	 * conditions accumulate.
	 */
	public Query<Photo> buildFilter(Query<Photo> filter, Photo obj) {
		Photo defaultObj = new Photo();
		if (obj.getId() != defaultObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		if (obj.getLikesCount() != defaultObj.getLikesCount()) {
			filter = filter.eq(Columns.LIKESCOUNT, IntegerConverter.GET.toSql(obj.getLikesCount()));
		}
		if (obj.getCommentsCount() != defaultObj.getCommentsCount()) {
			filter = filter.eq(Columns.COMMENTSCOUNT, IntegerConverter.GET.toSql(obj.getCommentsCount()));
		}
		if (obj.getPhotoUrl() != defaultObj.getPhotoUrl()) {
			filter = filter.eq(Columns.PHOTOURL, StringConverter.GET.toSql(obj.getPhotoUrl()));
		}
		if (obj.getCreateDateAsString() != defaultObj.getCreateDateAsString()) {
			filter = filter.eq(Columns.CREATEDATEASSTRING, StringConverter.GET.toSql(obj.getCreateDateAsString()));
		}
		if (obj.getUsername() != defaultObj.getUsername()) {
			filter = filter.eq(Columns.USERNAME, StringConverter.GET.toSql(obj.getUsername()));
		}
		if (obj.getPreview() != defaultObj.getPreview()) {
			filter = filter.eq(Columns.PREVIEW, StringConverter.GET.toSql(obj.getPreview()));
		}
		if (obj.getIcon() != defaultObj.getIcon()) {
			filter = filter.eq(Columns.ICON, StringConverter.GET.toSql(obj.getIcon()));
		}
		if (obj.getShotUrl() != defaultObj.getShotUrl()) {
			filter = filter.eq(Columns.SHOTURL, StringConverter.GET.toSql(obj.getShotUrl()));
		}
		if (obj.getUserIcon() != defaultObj.getUserIcon()) {
			filter = filter.eq(Columns.USERICON, StringConverter.GET.toSql(obj.getUserIcon()));
		}
		if (obj.getUserId() != defaultObj.getUserId()) {
			filter = filter.eq(Columns.USERID, LongConverter.GET.toSql(obj.getUserId()));
		}
		if (obj.isLikedByCurrentUser() != defaultObj.isLikedByCurrentUser()) {
			filter = filter.eq(Columns.LIKEDBYCURRENTUSER, BooleanConverter.GET.toSql(obj.isLikedByCurrentUser()));
		}
		if (obj.isValid() != defaultObj.isValid()) {
			filter = filter.eq(Columns.VALID, BooleanConverter.GET.toSql(obj.isValid()));
		}
		if (obj.getComments() != defaultObj.getComments()) {
			filter = filter.eq(Columns.COMMENTS, StringConverter.GET.toSql(obj.getComments()));
		}
		if (obj.getLikers() != defaultObj.getLikers()) {
			filter = filter.eq(Columns.LIKERS, StringConverter.GET.toSql(obj.getLikers()));
		}
		return filter;
	}

}
