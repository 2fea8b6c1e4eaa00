/*
 * Maps LinkedUser objects to and from the LinkedUser SQLite table for the storm ORM. The
 * declaration order of Columns is the single column order that createSql, the values[i] array
 * slots, the 1-based insert bind positions (i + 1) and the positional cursor reads in newInstance
 * all rely on. getRowValues flattens a cursor row into strings, falling back to getDefaultValues
 * for absent columns, and bindRowValues parses those strings back into insert bindings.
 * getEditableValues feeds updates, and buildFilter turns a partly filled LinkedUser into an
 * equality query.
 */
package by.obtevan.gifstory.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import by.obtevan.gifstory.model.LinkedUser;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class LinkedUserTable extends TableHelper<LinkedUser> {

    /**
     * Reordering or inserting a constant shifts every positional index in this class, so all
     * methods must be changed together; asc and desc give ORDER BY fragments such as "NICKNAME
     * DESC".
     */
    @SuppressWarnings("WeakerAccess")
    public enum Columns implements Column {
		_id, FOLLOWING, FOLLOWER, FOLLOWEDBYCURRENTUSER, NICKNAME, AVATAR, FIRSTNAME, LASTNAME, DIRECTION;
		@Override public String asc() { return name() + " ASC"; }
		@Override public String desc() { return name() + " DESC"; }
	}

	/**
	 * Must match the table name written into createSql and dropSql.
	 */
	@Override
	public String getTableName() {
		return "LinkedUser";
	}

	@Override
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(LinkedUser obj) {
		return obj.getId();
	}

	@Override
	public void setId(LinkedUser obj, long id) {
		obj.setId(id);
	}

	@Override
	public Column getIdCol() {
		return Columns._id;
	}

	@Override
	public String createSql() {
		// The boolean FOLLOWEDBYCURRENTUSER is stored as an INTEGER, and DIRECTION as TEXT holding
		// the enum constant's name; IF NOT EXISTS lets the statement run against an existing table
		// without error.
		return "CREATE TABLE IF NOT EXISTS LinkedUser(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,FOLLOWING INTEGER NOT NULL,FOLLOWER INTEGER NOT NULL,FOLLOWEDBYCURRENTUSER INTEGER NOT NULL,NICKNAME TEXT,AVATAR TEXT,FIRSTNAME TEXT,LASTNAME TEXT,DIRECTION TEXT)";
	}

	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS LinkedUser";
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
		// Sized from the enum, so the array has one slot per column (nine here).
		String[] values = new String[getColumns().length];
		// Computed once per call and used only where the cursor lacks a column, since
		// getColumnIndex returns -1 for a missing name; for example, a cursor projected without
		// AVATAR gets defaultValues[5] in values[5].
		String[] defaultValues = getDefaultValues();
		int i;
		i = c.getColumnIndex(Columns._id.name());
		values[0] = i < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, i));
		i = c.getColumnIndex(Columns.FOLLOWING.name());
		values[1] = i < 0 ? defaultValues[1] : LongConverter.GET.toString(getLongOrNull(c, i));
		i = c.getColumnIndex(Columns.FOLLOWER.name());
		values[2] = i < 0 ? defaultValues[2] : LongConverter.GET.toString(getLongOrNull(c, i));
		i = c.getColumnIndex(Columns.FOLLOWEDBYCURRENTUSER.name());
		// The stored 0/1 is read as an int and rendered through BooleanConverter, the same form
		// bindRowValues parses back.
		values[3] = i < 0 ? defaultValues[3] : BooleanConverter.GET.toString(getIntOrNull(c, i));		
		i = c.getColumnIndex(Columns.NICKNAME.name());
		values[4] = i < 0 ? defaultValues[4] : StringConverter.GET.toString(getStringOrNull(c, i));
		i = c.getColumnIndex(Columns.AVATAR.name());
		values[5] = i < 0 ? defaultValues[5] : StringConverter.GET.toString(getStringOrNull(c, i));
		i = c.getColumnIndex(Columns.FIRSTNAME.name());
		values[6] = i < 0 ? defaultValues[6] : StringConverter.GET.toString(getStringOrNull(c, i));
		i = c.getColumnIndex(Columns.LASTNAME.name());
		values[7] = i < 0 ? defaultValues[7] : StringConverter.GET.toString(getStringOrNull(c, i));
		i = c.getColumnIndex(Columns.DIRECTION.name());
		// DIRECTION is kept as the raw stored text, the enum name, with no converter.
		values[8] = i < 0 ? defaultValues[8] : getStringOrNull(c, i);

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
			insHelper.bind(2, LongConverter.GET.fromString(rowValues[1]).longValue());
		}
		if (rowValues[2] == null) {
			insHelper.bindNull(3);
		} else {
			insHelper.bind(3, LongConverter.GET.fromString(rowValues[2]).longValue());
		}
		if (rowValues[3] == null) {
			insHelper.bindNull(4);
		} else {
			// Parses the boolean string back to the integer form that getRowValues read.
			insHelper.bind(4, BooleanConverter.GET.fromString(rowValues[3]).intValue());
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
			// Bound unchanged because getRowValues stored the enum name as is.
			insHelper.bind(9, (String)rowValues[8]);
		}
	}

	@Override
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		LinkedUser defaultObj = new LinkedUser();

		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
		values[1] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getFollowing()));
		values[2] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getFollower()));
		values[3] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isFollowedByCurrentUser()));
		values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getNickName()));
		values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getAvatar()));
		values[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getFirstName()));
		values[7] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getLastName()));
		values[8] = defaultObj.getDirection() == null ? null : defaultObj.getDirection().name();

		return values;
	}

	@Override
	public LinkedUser newInstance(Cursor c) {
		LinkedUser obj = new LinkedUser();

		obj.setId(c.getLong(0));
		obj.setFollowing(c.getLong(1));
		obj.setFollower(c.getLong(2));
		// Only a stored value of exactly 1 gives true; 0 or any other integer gives false.
		obj.setFollowedByCurrentUser(c.getInt(3) == 1);
		obj.setNickName(c.getString(4));
		obj.setAvatar(c.getString(5));
		obj.setFirstName(c.getString(6));
		obj.setLastName(c.getString(7));
		// A non-null name that is not a constant of LinkedUser.Direction makes valueOf throw
		// IllegalArgumentException.
		obj.setDirection(c.isNull(8) ? null : LinkedUser.Direction.valueOf(c.getString(8)));

		return obj;
	}
	
	@Override
	public ContentValues getEditableValues(LinkedUser obj) {
		ContentValues cv = new ContentValues();
		cv.put(Columns._id.name(), obj.getId());
		cv.put(Columns.FOLLOWING.name(), obj.getFollowing());
		cv.put(Columns.FOLLOWER.name(), obj.getFollower());
		cv.put(Columns.FOLLOWEDBYCURRENTUSER.name(), obj.isFollowedByCurrentUser() ? 1 : 0);
		cv.put(Columns.NICKNAME.name(), obj.getNickName());
		cv.put(Columns.AVATAR.name(), obj.getAvatar());
		cv.put(Columns.FIRSTNAME.name(), obj.getFirstName());
		cv.put(Columns.LASTNAME.name(), obj.getLastName());
		cv.put(Columns.DIRECTION.name(), obj.getDirection() == null ? null : obj.getDirection().name());

		return cv;
	}

    @Override
	public Query<LinkedUser> buildFilter(Query<LinkedUser> filter, LinkedUser obj) {
		LinkedUser defaultObj = new LinkedUser();
		if (obj.getId() != defaultObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		if (obj.getFollowing() != defaultObj.getFollowing()) {
			filter = filter.eq(Columns.FOLLOWING, LongConverter.GET.toSql(obj.getFollowing()));
		}
		if (obj.getFollower() != defaultObj.getFollower()) {
			filter = filter.eq(Columns.FOLLOWER, LongConverter.GET.toSql(obj.getFollower()));
		}
		if (obj.isFollowedByCurrentUser() != defaultObj.isFollowedByCurrentUser()) {
            filter = filter.eq(Columns.FOLLOWEDBYCURRENTUSER, BooleanConverter.GET.toSql(obj.isFollowedByCurrentUser()));
        }
		if (obj.getNickName() != defaultObj.getNickName()) {
			filter = filter.eq(Columns.NICKNAME, StringConverter.GET.toSql(obj.getNickName()));
		}
		if (obj.getAvatar() != defaultObj.getAvatar()) {
			filter = filter.eq(Columns.AVATAR, StringConverter.GET.toSql(obj.getAvatar()));
		}
		if (obj.getFirstName() != defaultObj.getFirstName()) {
			filter = filter.eq(Columns.FIRSTNAME, StringConverter.GET.toSql(obj.getFirstName()));
		}
		if (obj.getLastName() != defaultObj.getLastName()) {
			filter = filter.eq(Columns.LASTNAME, StringConverter.GET.toSql(obj.getLastName()));
		}
		if (obj.getDirection() != defaultObj.getDirection()) {
			// The enum is compared by identity and matched against the stored name.
			filter = filter.eq(Columns.DIRECTION, obj.getDirection() == null ? null : obj.getDirection().name());
		}
		return filter;
	}

}
