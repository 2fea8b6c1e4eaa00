/*
 * Maps News objects to and from the News SQLite table for the storm ORM. The order of Columns
 * fixes the array slots, the 1-based bind positions (i + 1) and the positional cursor reads in
 * newInstance. getRowValues and bindRowValues move a row through a string array, with
 * getDefaultValues filling columns a cursor lacks. getEditableValues feeds updates, and
 * buildFilter makes an equality query from the fields that differ from a new News.
 */
package by.obtevan.gifstory.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import by.obtevan.gifstory.model.News;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class NewsTable extends TableHelper<News> {

    /**
     * Any change to this order must be matched in createSql and in every positional index below;
     * asc and desc give ORDER BY fragments such as "DATE DESC".
     */
    @SuppressWarnings("WeakerAccess")
    public enum Columns implements Column {
		_id, TYPE, USERID, USERAVATAR, USERNICKNAME, PHOTOID, PHOTOICON, DATE, PHOTOS, COMMENTTEXT;
		@Override public String asc() { return name() + " ASC"; }
		@Override public String desc() { return name() + " DESC"; }
	}

	@Override
	public String getTableName() {
		return "News";
	}

	@Override
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(News obj) {
		return obj.getId();
	}

	@Override
	public void setId(News obj, long id) {
		obj.setId(id);
	}

	@Override
	public Column getIdCol() {
		return Columns._id;
	}

	@Override
	public String createSql() {
		// TYPE, USERID and PHOTOID are NOT NULL, while DATE is a nullable INTEGER holding the
		// converted date value.
		return "CREATE TABLE IF NOT EXISTS News(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,TYPE INTEGER NOT NULL,USERID INTEGER NOT NULL,USERAVATAR TEXT,USERNICKNAME TEXT,PHOTOID INTEGER NOT NULL,PHOTOICON TEXT,DATE INTEGER,PHOTOS TEXT,COMMENTTEXT TEXT)";
	}

	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS News";
	}

	/**
	 * Supplies no upgrade statement for any pair of versions.
	 */
	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	@Override
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		// Used only where getColumnIndex returns -1; a cursor without PHOTOS, for instance, takes
		// defaultValues[8] into values[8].
		String[] defaultValues = getDefaultValues();
		int i;
		i = c.getColumnIndex(Columns._id.name());
		values[0] = i < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, i));
		i = c.getColumnIndex(Columns.TYPE.name());
		values[1] = i < 0 ? defaultValues[1] : IntegerConverter.GET.toString(getIntOrNull(c, i));
		i = c.getColumnIndex(Columns.USERID.name());
		values[2] = i < 0 ? defaultValues[2] : LongConverter.GET.toString(getLongOrNull(c, i));
		i = c.getColumnIndex(Columns.USERAVATAR.name());
		values[3] = i < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, i));
		i = c.getColumnIndex(Columns.USERNICKNAME.name());
		values[4] = i < 0 ? defaultValues[4] : StringConverter.GET.toString(getStringOrNull(c, i));
		i = c.getColumnIndex(Columns.PHOTOID.name());
		values[5] = i < 0 ? defaultValues[5] : LongConverter.GET.toString(getLongOrNull(c, i));
		i = c.getColumnIndex(Columns.PHOTOICON.name());
		values[6] = i < 0 ? defaultValues[6] : StringConverter.GET.toString(getStringOrNull(c, i));
		i = c.getColumnIndex(Columns.DATE.name());
		// DATE is read as a long and rendered through DateConverter, the same converter
		// bindRowValues uses to parse it back.
		values[7] = i < 0 ? defaultValues[7] : DateConverter.GET.toString(getLongOrNull(c, i));
		i = c.getColumnIndex(Columns.PHOTOS.name());
		values[8] = i < 0 ? defaultValues[8] : StringConverter.GET.toString(getStringOrNull(c, i));
		i = c.getColumnIndex(Columns.COMMENTTEXT.name());
		values[9] = i < 0 ? defaultValues[9] : StringConverter.GET.toString(getStringOrNull(c, i));

		return values;
	}

	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
		if (rowValues[0] == null) {
			insHelper.bindNull(1);
		} else {
			insHelper.bind(1, LongConverter.GET.fromString(rowValues[0]).longValue());
		}
		if (rowValues[1] == null) {
			insHelper.bindNull(2);
		} else {
			insHelper.bind(2, IntegerConverter.GET.fromString(rowValues[1]).intValue());
		}
		if (rowValues[2] == null) {
			insHelper.bindNull(3);
		} else {
			insHelper.bind(3, LongConverter.GET.fromString(rowValues[2]).longValue());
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
			insHelper.bind(6, LongConverter.GET.fromString(rowValues[5]).longValue());
		}
		if (rowValues[6] == null) {
			insHelper.bindNull(7);
		} else {
			insHelper.bind(7, StringConverter.GET.fromString(rowValues[6]));
		}
		if (rowValues[7] == null) {
			insHelper.bindNull(8);
		} else {
			// Parses the date string back to the long stored in the INTEGER column.
			insHelper.bind(8, DateConverter.GET.fromString(rowValues[7]).longValue());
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
	}

	@Override
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		News defaultObj = new News();

		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
		values[1] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getType()));
		values[2] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getUserId()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUserAvatar()));
		values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUserNickname()));
		values[5] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getPhotoId()));
		values[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getPhotoIcon()));
		values[7] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getDate()));
		values[8] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getPhotos()));
		values[9] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCommentText()));
		return values;
	}

	@Override
	public News newInstance(Cursor c) {
		News obj = new News();

		obj.setId(c.getLong(0));
		obj.setType(c.getInt(1));
		obj.setUserId(c.getLong(2));
		obj.setUserAvatar(c.getString(3));
		obj.setUserNickname(c.getString(4));
		obj.setPhotoId(c.getLong(5));
		obj.setPhotoIcon(c.getString(6));
		// Unlike the other numeric columns, DATE is read through getLongOrNull and turned back
		// into a date by DateConverter.
		obj.setDate(DateConverter.GET.fromSql(getLongOrNull(c, 7)));
		obj.setPhotos(c.getString(8));
		obj.setCommentText(c.getString(9));
		return obj;
	}
	
	@Override
	public ContentValues getEditableValues(News obj) {
		ContentValues cv = new ContentValues();
		cv.put(Columns._id.name(), obj.getId());
		cv.put(Columns.TYPE.name(), obj.getType());
		cv.put(Columns.USERID.name(), obj.getUserId());
		cv.put(Columns.USERAVATAR.name(), obj.getUserAvatar());
		cv.put(Columns.USERNICKNAME.name(), obj.getUserNickname());
		cv.put(Columns.PHOTOID.name(), obj.getPhotoId());
		cv.put(Columns.PHOTOICON.name(), obj.getPhotoIcon());
		cv.put(Columns.DATE.name(), DateConverter.GET.toSql(obj.getDate()));
		cv.put(Columns.PHOTOS.name(), obj.getPhotos());
		cv.put(Columns.COMMENTTEXT.name(), obj.getCommentText());
		return cv;
	}

	@Override
	public Query<News> buildFilter(Query<News> filter, News obj) {
		News defaultObj = new News();
		if (obj.getId() != defaultObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		if (obj.getType() != defaultObj.getType()) {
			filter = filter.eq(Columns.TYPE, IntegerConverter.GET.toSql(obj.getType()));
		}
		if (obj.getUserId() != defaultObj.getUserId()) {
			filter = filter.eq(Columns.USERID, LongConverter.GET.toSql(obj.getUserId()));
		}
		if (obj.getUserAvatar() != defaultObj.getUserAvatar()) {
			filter = filter.eq(Columns.USERAVATAR, StringConverter.GET.toSql(obj.getUserAvatar()));
		}
		if (obj.getUserNickname() != defaultObj.getUserNickname()) {
			filter = filter.eq(Columns.USERNICKNAME, StringConverter.GET.toSql(obj.getUserNickname()));
		}
		if (obj.getPhotoId() != defaultObj.getPhotoId()) {
			filter = filter.eq(Columns.PHOTOID, LongConverter.GET.toSql(obj.getPhotoId()));
		}
		if (obj.getPhotoIcon() != defaultObj.getPhotoIcon()) {
			filter = filter.eq(Columns.PHOTOICON, StringConverter.GET.toSql(obj.getPhotoIcon()));
		}
		if (obj.getDate() != defaultObj.getDate()) {
			filter = filter.eq(Columns.DATE, DateConverter.GET.toSql(obj.getDate()));
		}
		if (obj.getPhotos() != defaultObj.getPhotos()) {
			filter = filter.eq(Columns.PHOTOS, StringConverter.GET.toSql(obj.getPhotos()));
		}
		if (obj.getCommentText() != defaultObj.getCommentText()) {
			filter = filter.eq(Columns.COMMENTTEXT, StringConverter.GET.toSql(obj.getCommentText()));
		}
		return filter;
	}
}
