/*
 * Maps User objects onto a SQLite table named User for the Storm ORM by implementing each
 * TableHelper hook. Column order is fixed by the Columns enum: getRowValues, bindRowValues,
 * getDefaultValues and newInstance all keep the same 22 columns at the same positions, and
 * createSql lists them in that order. getRowValues and bindRowValues carry a row as an array of
 * strings, each made and parsed with the converter for that column type, and getDefaultValues
 * fills any cell the cursor lacks. newInstance and getEditableValues convert directly between a
 * Cursor or ContentValues and a User, while buildFilter turns the non-default fields of a User
 * into equality conditions on a Query.
 */
package by.obtevan.gifstory.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import by.obtevan.gifstory.model.User;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Holds no fields, so each method works only from its arguments and, where defaults are needed,
 * from a freshly built User.
 */
public class UserTable extends TableHelper<User> {

    /**
     * Declaration order is the column order used everywhere else in this class, with _id at index
     * 0 and PASSWORDUNKNOWN at index 21, so adding, removing or reordering a constant means
     * changing createSql and every positional array and cursor index here to match.
     */
    public enum Columns implements TableHelper.Column {
        _id, NICKNAME, FIRSTNAME, LASTNAME, COUNTRY, CITYSTATE, ACCESS, WEBSITE, AVATAR, PERSONALIZED, BIO, SEX, BIRTHDAY, EMAIL, PHONE, PHOTOCOUNT, LIKESCOUNT, FOLLOWERSCOUNT, FOLLOWINGSCOUNT, FOLLOWED, FACEBOOKURL, PASSWORDUNKNOWN;
        /**
         * Builds an ORDER BY term from the constant name, for example LIKESCOUNT.asc() gives
         * "LIKESCOUNT ASC", so each constant name must equal its SQL column name.
         */
        @Override public String asc() { return name() + " ASC"; }
        @Override public String desc() { return name() + " DESC"; }
    }

    @Override
    public String getTableName() {
        // Must match the table name used in createSql and dropSql.
        return "User";
    }

    @Override
    public TableHelper.Column[] getColumns() {
        return Columns.values();
    }

    /**
     * _id is the key column returned by getIdCol, so this getter and setId are how the helper
     * links a User to its row.
     */
    @Override
    public long getId(User obj) {
        return obj.getId();
    }

    @Override
    public void setId(User obj, long id) {
        obj.setId(id);
    }

    @Override
    public TableHelper.Column getIdCol() {
        return Columns._id;
    }

    @Override
    // CreateString for Table
    public String createSql() {
        // Boolean and counter columns are INTEGER NOT NULL, while every text column allows NULL;
        // IF NOT EXISTS lets this run on a database that already has the table without failing.
        return "CREATE TABLE IF NOT EXISTS User(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,NICKNAME TEXT,FIRSTNAME TEXT,LASTNAME TEXT,COUNTRY TEXT,CITYSTATE TEXT,ACCESS TEXT,WEBSITE TEXT,AVATAR TEXT,PERSONALIZED INTEGER NOT NULL,BIO TEXT,SEX TEXT,BIRTHDAY TEXT,EMAIL TEXT,PHONE TEXT,PHOTOCOUNT INTEGER NOT NULL,LIKESCOUNT INTEGER NOT NULL,FOLLOWERSCOUNT INTEGER NOT NULL,FOLLOWINGSCOUNT INTEGER NOT NULL,FOLLOWED INTEGER NOT NULL,FACEBOOKURL TEXT,PASSWORDUNKNOWN INTEGER NOT NULL)";
    }

    @Override
    // Delete Table
    public String dropSql() {
        // IF EXISTS makes dropping a table that was never created a no-op rather than an error.
        return "DROP TABLE IF EXISTS User";
    }

    @Override
    // UpdateTable
    public String upgradeSql(int oldVersion, int newVersion) {
        // Returns null for every pair of versions, so no upgrade statement comes from this class.
        return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {
        // One string slot per column, indexed by the Columns ordinal.
        String[] values = new String[getColumns().length];
        int colIdx;
        // Built once per call from a new User and used for any column the cursor does not contain.
        String[] defaultValues = this.getDefaultValues();

        // getColumnIndex looks the column up by name and returns -1 when the cursor's projection
        // lacks it, which the checks below turn into the default value; for example a cursor
        // selecting only _id and NICKNAME yields defaults in slots 2 to 21.
        colIdx = c.getColumnIndex(Columns._id.toString());
        values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.NICKNAME.toString());
        values[1] = colIdx < 0 ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.FIRSTNAME.toString());
        values[2] = colIdx < 0 ? defaultValues[2] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.LASTNAME.toString());
        values[3] = colIdx < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.COUNTRY.toString());
        values[4] = colIdx < 0 ? defaultValues[4] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.CITYSTATE.toString());
        values[5] = colIdx < 0 ? defaultValues[5] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.ACCESS.toString());
        values[6] = colIdx < 0 ? defaultValues[6] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.WEBSITE.toString());
        values[7] = colIdx < 0 ? defaultValues[7] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.AVATAR.toString());
        values[8] = colIdx < 0 ? defaultValues[8] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.PERSONALIZED.toString());
        // Boolean columns are read as integers and turned into text by BooleanConverter, and the
        // same converter parses the text back in bindRowValues at parameter 10.
        values[9] = colIdx < 0 ? defaultValues[9] : BooleanConverter.GET.toString(getIntOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.BIO.toString());
        values[10] = colIdx < 0 ? defaultValues[10] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.SEX.toString());
        values[11] = colIdx < 0 ? defaultValues[11] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.BIRTHDAY.toString());
        values[12] = colIdx < 0 ? defaultValues[12] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.EMAIL.toString());
        values[13] = colIdx < 0 ? defaultValues[13] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.PHONE.toString());
        values[14] = colIdx < 0 ? defaultValues[14] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.PHOTOCOUNT.toString());
        // Counter columns go through IntegerConverter, and their strings are parsed back with
        // IntegerConverter.fromString when the row is bound.
        values[15] = colIdx < 0 ? defaultValues[15] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.LIKESCOUNT.toString());
        values[16] = colIdx < 0 ? defaultValues[16] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.FOLLOWERSCOUNT.toString());
        values[17] = colIdx < 0 ? defaultValues[17] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.FOLLOWINGSCOUNT.toString());
        values[18] = colIdx < 0 ? defaultValues[18] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.FOLLOWED.toString());
        values[19] = colIdx < 0 ? defaultValues[19] : BooleanConverter.GET.toString(getIntOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.FACEBOOKURL.toString());
        values[20] = colIdx < 0 ? defaultValues[20] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(Columns.PASSWORDUNKNOWN.toString());
        values[21] = colIdx < 0 ? defaultValues[21] : BooleanConverter.GET.toString(getIntOrNull(c, colIdx));
        // Slot order here must match bindRowValues, which binds slot i to parameter i+1.
        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        // InsertHelper parameters are 1-based, so slot 0 (_id) binds to parameter 1 and each later
        // slot i to i+1; the parameter order must follow the table's column order.
        if (rowValues[0] == null) {
            // A null slot binds SQL NULL instead of passing null to the converter.
            insHelper.bindNull(1);
        } else {
            // Each non-null slot is parsed with the converter for its column type, the same
            // converter getRowValues used to produce it.
            insHelper.bind(1, LongConverter.GET.fromString(rowValues[0]));
        }
        if (rowValues[1] == null) {
            insHelper.bindNull(2);
        } else {
            insHelper.bind(2, StringConverter.GET.fromString(rowValues[1]));
        }
        if (rowValues[2] == null) {
            insHelper.bindNull(3);
        } else {
            insHelper.bind(3, StringConverter.GET.fromString(rowValues[2]));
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
            // PERSONALIZED is a boolean column, so its string is parsed by BooleanConverter before
            // binding.
            insHelper.bind(10, BooleanConverter.GET.fromString(rowValues[9]));
        }
        if (rowValues[10] == null) {
            insHelper.bindNull(11);
        } else {
            insHelper.bind(11, StringConverter.GET.fromString(rowValues[10]));
        }
        if (rowValues[11] == null) {
            insHelper.bindNull(12);
        } else {
            insHelper.bind(12, StringConverter.GET.fromString(rowValues[11]));
        }
        if (rowValues[12] == null) {
            insHelper.bindNull(13);
        } else {
            insHelper.bind(13, StringConverter.GET.fromString(rowValues[12]));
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
        if (rowValues[15] == null) {
            insHelper.bindNull(16);
        } else {
            insHelper.bind(16, IntegerConverter.GET.fromString(rowValues[15]));
        }
        if (rowValues[16] == null) {
            insHelper.bindNull(17);
        } else {
            insHelper.bind(17, IntegerConverter.GET.fromString(rowValues[16]));
        }
        if (rowValues[17] == null) {
            insHelper.bindNull(18);
        } else {
            insHelper.bind(18, IntegerConverter.GET.fromString(rowValues[17]));
        }
        if (rowValues[18] == null) {
            insHelper.bindNull(19);
        } else {
            insHelper.bind(19, IntegerConverter.GET.fromString(rowValues[18]));
        }
        if (rowValues[19] == null) {
            insHelper.bindNull(20);
        } else {
            insHelper.bind(20, BooleanConverter.GET.fromString(rowValues[19]));
        }
        if (rowValues[20] == null) {
            insHelper.bindNull(21);
        } else {
            insHelper.bind(21, StringConverter.GET.fromString(rowValues[20]));
        }
        if (rowValues[21] == null) {
            insHelper.bindNull(22);
        } else {
            // Last binding; parameter 22 is the 22nd column in createSql.
            insHelper.bind(22, BooleanConverter.GET.fromString(rowValues[21]));
        }
    }

    @Override
    // DefaultValues
    public String[] getDefaultValues() {
        // Array length comes from getColumns, so there is one entry per Columns constant.
        final String[] values = new String[this.getColumns().length];
        // Defaults are whatever a newly constructed User holds, so changing the field initialisers
        // in User changes these values too.
        final User defaultObj = new User();
        // Each field is mapped to its SQL form with toSql and then rendered as text with toString,
        // giving the same string format getRowValues produces from a cursor.
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getNickName()));
        values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getFirstName()));
        values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getLastName()));
        values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCountry()));
        values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCityState()));
        values[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getAccess()));
        values[7] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getWebsite()));
        values[8] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getAvatar()));
        values[9] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isPersonalized()));
        values[10] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getBio()));
        values[11] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getSex()));
        values[12] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getBirthday()));
        values[13] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getEmail()));
        values[14] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getPhone()));
        values[15] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getPhotoCount()));
        values[16] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getLikesCount()));
        values[17] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getFollowersCount()));
        values[18] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getFollowingsCount()));
        values[19] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isFollowed()));
        values[20] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getFacebookUrl()));
        values[21] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isPasswordUnknown()));
        return values;
    }

    @Override
    public User newInstance(Cursor c) {
        // Reads by position rather than by name, so the cursor must return all 22 columns in the
        // Columns order, as a SELECT * on the table built by createSql does.
        User obj = new User();
        obj.setId(c.getLong(0));
        obj.setNickName(c.getString(1));
        obj.setFirstName(c.getString(2));
        obj.setLastName(c.getString(3));
        obj.setCountry(c.getString(4));
        obj.setCityState(c.getString(5));
        obj.setAccess(c.getString(6));
        obj.setWebsite(c.getString(7));
        obj.setAvatar(c.getString(8));
        // Stored booleans are 1 or 0, and only 1 maps to true, so any other value reads as false.
        obj.setPersonalized(c.getInt(9) == 1);
        obj.setBio(c.getString(10));
        obj.setSex(c.getString(11));
        obj.setBirthday(c.getString(12));
        obj.setEmail(c.getString(13));
        obj.setPhone(c.getString(14));
        // Counters are read with getInt; createSql declares these columns NOT NULL.
        obj.setPhotoCount(c.getInt(15));
        obj.setLikesCount(c.getInt(16));
        obj.setFollowersCount(c.getInt(17));
        obj.setFollowingsCount(c.getInt(18));
        obj.setFollowed(c.getInt(19) == 1);
        obj.setFacebookUrl(c.getString(20));
        obj.setPasswordUnknown(c.getInt(21) == 1);
        return obj;
    }

    @Override
    public ContentValues getEditableValues(User obj) {
        // Keys are literal column names and must stay equal to the Columns constant names.
        ContentValues cv = new ContentValues();
        // _id is included, so the values carry the object's current id along with every other
        // field.
        cv.put("_id", obj.getId());
        cv.put("NICKNAME", obj.getNickName());
        cv.put("FIRSTNAME", obj.getFirstName());
        cv.put("LASTNAME", obj.getLastName());
        cv.put("COUNTRY", obj.getCountry());
        cv.put("CITYSTATE", obj.getCityState());
        cv.put("ACCESS", obj.getAccess());
        cv.put("WEBSITE", obj.getWebsite());
        cv.put("AVATAR", obj.getAvatar());
        // Booleans are written as 1 or 0, the encoding newInstance reads back.
        cv.put("PERSONALIZED", obj.isPersonalized() ? 1 : 0);
        cv.put("BIO", obj.getBio());
        cv.put("SEX", obj.getSex());
        cv.put("BIRTHDAY", obj.getBirthday());
        cv.put("EMAIL", obj.getEmail());
        cv.put("PHONE", obj.getPhone());
        cv.put("PHOTOCOUNT", obj.getPhotoCount());
        cv.put("LIKESCOUNT", obj.getLikesCount());
        cv.put("FOLLOWERSCOUNT", obj.getFollowersCount());
        cv.put("FOLLOWINGSCOUNT", obj.getFollowingsCount());
        cv.put("FOLLOWED", obj.isFollowed() ? 1 : 0);
        cv.put("FACEBOOKURL", obj.getFacebookUrl());
        cv.put("PASSWORDUNKNOWN", obj.isPasswordUnknown() ? 1 : 0);
        return cv;
    }

    @Override
    // SetFilter for Query
    public Query<User> buildFilter(Query<User> f, User obj) {
        // A fresh User serves as the template: each field of obj that differs from it adds one
        // equality condition, and each field equal to it is left out of the filter.
        final User defaultObj = new User();
        // Example: a User whose nickname alone differs from the default yields a single NICKNAME
        // condition, because its id and every other field still equal the template's.
        if (obj.getId() != defaultObj.getId()) {
            f = f.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
        }
        // String fields are compared with !=, which tests object identity rather than text
        // equality, so a field counts as default only when it holds the same reference as the
        // template's value, for example when both are null.
        if (obj.getNickName() != defaultObj.getNickName()) {
            f = f.eq(Columns.NICKNAME, StringConverter.GET.toSql(obj.getNickName()));
        }
        if (obj.getFirstName() != defaultObj.getFirstName()) {
            f = f.eq(Columns.FIRSTNAME, StringConverter.GET.toSql(obj.getFirstName()));
        }
        if (obj.getLastName() != defaultObj.getLastName()) {
            f = f.eq(Columns.LASTNAME, StringConverter.GET.toSql(obj.getLastName()));
        }
        if (obj.getCountry() != defaultObj.getCountry()) {
            f = f.eq(Columns.COUNTRY, StringConverter.GET.toSql(obj.getCountry()));
        }
        if (obj.getCityState() != defaultObj.getCityState()) {
            f = f.eq(Columns.CITYSTATE, StringConverter.GET.toSql(obj.getCityState()));
        }
        if (obj.getAccess() != defaultObj.getAccess()) {
            f = f.eq(Columns.ACCESS, StringConverter.GET.toSql(obj.getAccess()));
        }
        if (obj.getWebsite() != defaultObj.getWebsite()) {
            f = f.eq(Columns.WEBSITE, StringConverter.GET.toSql(obj.getWebsite()));
        }
        if (obj.getAvatar() != defaultObj.getAvatar()) {
            f = f.eq(Columns.AVATAR, StringConverter.GET.toSql(obj.getAvatar()));
        }
        if (obj.isPersonalized() != defaultObj.isPersonalized()) {
            f = f.eq(Columns.PERSONALIZED, BooleanConverter.GET.toSql(obj.isPersonalized()));
        }
        if (obj.getBio() != defaultObj.getBio()) {
            f = f.eq(Columns.BIO, StringConverter.GET.toSql(obj.getBio()));
        }
        if (obj.getSex() != defaultObj.getSex()) {
            f = f.eq(Columns.SEX, StringConverter.GET.toSql(obj.getSex()));
        }
        if (obj.getBirthday() != defaultObj.getBirthday()) {
            f = f.eq(Columns.BIRTHDAY, StringConverter.GET.toSql(obj.getBirthday()));
        }
        if (obj.getEmail() != defaultObj.getEmail()) {
            f = f.eq(Columns.EMAIL, StringConverter.GET.toSql(obj.getEmail()));
        }
        if (obj.getPhone() != defaultObj.getPhone()) {
            f = f.eq(Columns.PHONE, StringConverter.GET.toSql(obj.getPhone()));
        }
        // A field cannot be filtered for a value equal to its default: if obj's photo count equals
        // the count a new User has, no PHOTOCOUNT condition is added and matching rows are not
        // narrowed by it.
        if (obj.getPhotoCount() != defaultObj.getPhotoCount()) {
            f = f.eq(Columns.PHOTOCOUNT, IntegerConverter.GET.toSql(obj.getPhotoCount()));
        }
        if (obj.getLikesCount() != defaultObj.getLikesCount()) {
            f = f.eq(Columns.LIKESCOUNT, IntegerConverter.GET.toSql(obj.getLikesCount()));
        }
        if (obj.getFollowersCount() != defaultObj.getFollowersCount()) {
            f = f.eq(Columns.FOLLOWERSCOUNT, IntegerConverter.GET.toSql(obj.getFollowersCount()));
        }
        if (obj.getFollowingsCount() != defaultObj.getFollowingsCount()) {
            f = f.eq(Columns.FOLLOWINGSCOUNT, IntegerConverter.GET.toSql(obj.getFollowingsCount()));
        }
        if (obj.isFollowed() != defaultObj.isFollowed()) {
            f = f.eq(Columns.FOLLOWED, BooleanConverter.GET.toSql(obj.isFollowed()));
        }
        if (obj.getFacebookUrl() != defaultObj.getFacebookUrl()) {
            f = f.eq(Columns.FACEBOOKURL, StringConverter.GET.toSql(obj.getFacebookUrl()));
        }
        if (obj.isPasswordUnknown() != defaultObj.isPasswordUnknown()) {
            f = f.eq(Columns.PASSWORDUNKNOWN, BooleanConverter.GET.toSql(obj.isPasswordUnknown()));
        }
        // Each eq result is reassigned to f, so the conditions accumulate; when no field differs,
        // f is returned with no conditions added here.
        return f;
    }
}
