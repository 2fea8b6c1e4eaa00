/*
 * Maps a cursor row to a TinyPhoto using its _id, icon and valid columns, so any query that
 * returns those photo-table columns can feed it. The mapping only reads rows.
 */
package by.obtevan.gifstory.dao;

import android.content.ContentValues;
import android.database.Cursor;

import by.obtevan.gifstory.model.TinyPhoto;
import by.obtevan.gifstory.model.dao.PhotoTable;

import com.danikula.android.garden.content.util.EntityMapper;

public class TinyPhotoEntityMapper extends EntityMapper<TinyPhoto> {

    public TinyPhotoEntityMapper() {
    }

    @Override
    public TinyPhoto toEntity(Cursor cursor) {
        long id = getLong(cursor, "_id");
        String icon = getString(cursor, PhotoTable.Columns.ICON.name());
        boolean isValid = getBoolean(cursor, PhotoTable.Columns.VALID.name());
        return new TinyPhoto(id, icon, isValid);
    }

    @Override
    public ContentValues toContentValues(TinyPhoto entity) {
        // Converting a TinyPhoto back to ContentValues always throws, so this mapper can't be used
        // to write rows.
        throw new UnsupportedOperationException();
    }
}
