// Replacement for the android-garden library (not served): maps an entity from a Cursor row and to
// ContentValues, with column readers by name.
package com.danikula.android.garden.content.util;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class EntityMapper<T> {

    public abstract T toEntity(Cursor cursor);

    public abstract ContentValues toContentValues(T entity);

    protected long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    protected String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    protected boolean getBoolean(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }
}
