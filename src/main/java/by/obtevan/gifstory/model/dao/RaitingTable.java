/*
 * Maps Raiting objects to a three-column SQLite table named Raiting, which holds an autoincrement
 * key, an integer position and a photo id. String rows, insert binds and positional cursor reads
 * all follow the same order, set by Columns.
 */
package by.obtevan.gifstory.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import by.obtevan.gifstory.model.Raiting;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;

public class RaitingTable extends TableHelper<Raiting> {

	/**
	 * Ordinal i is the slot in the string row arrays, the cursor index in newInstance and bind
	 * position i + 1, so the order here must match createSql.
	 */
	public enum Columns implements Column {
		_id, POSITION, PHOTOID;
		/**
		 * For example, POSITION.asc() gives "POSITION ASC".
		 */
		@Override public String asc() { return name() + " ASC"; }
		@Override public String desc() { return name() + " DESC"; }
	};

	public String getTableName() {
		return "Raiting";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(Raiting obj) {
		return obj.getId();
	}

	public void setId(Raiting obj, long id) {
		obj.setId(id);
	}

	public Column getIdCol() {
		return Columns._id;
	}

	public String createSql() {
		// All three columns are NOT NULL, so an insert built by bindRowValues from a row with a
		// null slot is rejected by the table.
		return "CREATE TABLE IF NOT EXISTS Raiting(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,POSITION INTEGER NOT NULL,PHOTOID INTEGER NOT NULL)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS Raiting";
	}

	public String upgradeSql(int oldVersion, int newVersion) {
		// TODO Put an "ALTER TABLE ADD COLUMN " statement here
		return null;
	}

	/**
	 * Looks columns up by name; a missing one takes the value that getDefaultValues renders from a
	 * new Raiting.
	 */
	public String[] getRowValues(Cursor c) {
		int colIdx;
		String[] values = new String[getColumns().length];
		String[] defaultValues = getDefaultValues();
		colIdx = c.getColumnIndex("_id");
		values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("POSITION");
		values[1] = colIdx < 0 ? defaultValues[1] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("PHOTOID");
		values[2] = colIdx < 0 ? defaultValues[2] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
		return values;
	}

	/**
	 * Positions are 1-based: rowValues[0] binds to 1 and rowValues[2] (PHOTOID) binds to 3.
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
			insHelper.bind(3, LongConverter.GET.fromString(rowValues[2]));
		}
	}

	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		Raiting defaultObj = new Raiting();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
		values[1] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getPosition()));
		values[2] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getPhotoId()));
		return values;
	}

	/**
	 * Reads _id, POSITION and PHOTOID from cursor indexes 0, 1 and 2, so the cursor must list them
	 * in that order.
	 */
	public Raiting newInstance(Cursor c) {
		Raiting obj = new Raiting();
		obj.setId(c.getLong(0));
		obj.setPosition(c.getInt(1));
		obj.setPhotoId(c.getLong(2));
		return obj;
	}

	public ContentValues getEditableValues(Raiting obj) {
		ContentValues cv = new ContentValues();
		cv.put("_id", obj.getId());
		cv.put("POSITION", obj.getPosition());
		cv.put("PHOTOID", obj.getPhotoId());
		return cv;
	}

	/**
	 * Adds an equality condition only for fields that differ from the defaults of a new Raiting.
	 * For example, setting only photoId to a non-default value filters on PHOTOID alone.
	 */
	public Query<Raiting> buildFilter(Query<Raiting> filter, Raiting obj) {
		Raiting defaultObj = new Raiting();
		if (obj.getId() != defaultObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		if (obj.getPosition() != defaultObj.getPosition()) {
			filter = filter.eq(Columns.POSITION, IntegerConverter.GET.toSql(obj.getPosition()));
		}
		if (obj.getPhotoId() != defaultObj.getPhotoId()) {
			filter = filter.eq(Columns.PHOTOID, LongConverter.GET.toSql(obj.getPhotoId()));
		}
		return filter;
	}

}
