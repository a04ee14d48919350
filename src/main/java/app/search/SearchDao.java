/*
 * Stores saved search entries in the ItemSearch table of a local SQLite database and reads them
 * back. insert copies a SearchItem's fields into columns, and queryAll returns every row newest
 * first. fromCursor turns the cursor's current row back into a SearchItem, so callers pair it with
 * queryAll while walking the cursor. deleteById and clear remove one row or all rows. Column names
 * here must match the table that SearchOpenHelper creates exactly.
 */
package app.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Each call builds its own helper and database handle. Only queryAll leaves its handle open, for
 * the cursor it returns.
 */
public class SearchDao {
    /**
     * Stamps searchItem.modified with the current time in milliseconds, so the caller's object
     * changes too, then writes one row without _id so SQLite assigns it. Returns the new row id,
     * or -1 when no handle was obtained or the insert failed; the id is not written back into
     * searchItem.id.
     */
    public static long insert(Context context, SearchItem searchItem) {
        SearchDatabaseHolder dbHelper = new SearchDatabaseHolder(context);
        SQLiteDatabase db = dbHelper.helper.getWritableDatabase();

        if (db != null) {
            searchItem.modified = System.currentTimeMillis();

            ContentValues values = new ContentValues();
            values.put("Name", searchItem.name);
            values.put("Modified", searchItem.modified);
            // A null Boolean flag is stored as 0, the same as false: null gives 0 and Boolean.TRUE
            // gives 1.
            values.put("IsPoi", (searchItem.isPoi != null && searchItem.isPoi) ? 1 : 0);
            values.put("CityFilled", (searchItem.cityFilled != null && searchItem.cityFilled) ? 1 : 0);
            values.put("StreetFilled", (searchItem.streetFilled != null && searchItem.streetFilled) ? 1 : 0);
            values.put("BuildingFilled", (searchItem.buildingFilled != null && searchItem.buildingFilled) ? 1 : 0);
            // The four numbered slots each hold an id, title, longitude, latitude and type; unset
            // numbers go in as 0 and unset strings as null.
            values.put("Id1", searchItem.id1);
            values.put("Title1", searchItem.title1);
            values.put("Lon1", searchItem.lon1);
            values.put("Lat1", searchItem.lat1);
            values.put("Type1", searchItem.type1);
            values.put("Id2", searchItem.id2);
            values.put("Title2", searchItem.title2);
            values.put("Lon2", searchItem.lon2);
            values.put("Lat2", searchItem.lat2);
            values.put("Type2", searchItem.type2);
            values.put("Id3", searchItem.id3);
            values.put("Title3", searchItem.title3);
            values.put("Lon3", searchItem.lon3);
            values.put("Lat3", searchItem.lat3);
            values.put("Type3", searchItem.type3);
            values.put("Id4", searchItem.id4);
            values.put("Title4", searchItem.title4);
            values.put("Lon4", searchItem.lon4);
            values.put("Lat4", searchItem.lat4);
            values.put("Type4", searchItem.type4);

            long id = db.insert("ItemSearch", null, values);
            db.close();
            return id;
        }

        return -1;
    }

    /**
     * Returns all columns of every row ordered by Modified descending, so the most recently
     * inserted entry comes first, or null if no handle was obtained. The caller owns the cursor
     * and must close it.
     */
    public static Cursor queryAll(Context context) {
        SearchDatabaseHolder dbHelper = new SearchDatabaseHolder(context);
        SQLiteDatabase db = dbHelper.helper.getReadableDatabase();

        Cursor cursor = null;
        if (db != null) {
            cursor = db.query("ItemSearch",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "Modified DESC");
        }

        return cursor;
    }

    /**
     * Reads only the row the cursor currently points at, so the caller must move it onto a row
     * first. Every column must be present under these names, as in a queryAll cursor; a flag
     * stored as 1 becomes true and 0 becomes false, so flags come back non-null.
     */
    public static SearchItem fromCursor(Cursor cursor) {
        SearchItem item = new SearchItem();

        item.id = cursor.getLong(cursor.getColumnIndex("_id"));
        item.modified = cursor.getLong(cursor.getColumnIndex("Modified"));
        item.name = cursor.getString(cursor.getColumnIndex("Name"));
        item.isPoi = cursor.getInt(cursor.getColumnIndex("IsPoi")) > 0;
        item.cityFilled = cursor.getInt(cursor.getColumnIndex("CityFilled")) > 0;
        item.streetFilled = cursor.getInt(cursor.getColumnIndex("StreetFilled")) > 0;
        item.buildingFilled = cursor.getInt(cursor.getColumnIndex("BuildingFilled")) > 0;
        item.id1 = cursor.getLong(cursor.getColumnIndex("Id1"));
        item.title1 = cursor.getString(cursor.getColumnIndex("Title1"));
        item.lon1 = cursor.getDouble(cursor.getColumnIndex("Lon1"));
        item.lat1 = cursor.getDouble(cursor.getColumnIndex("Lat1"));
        item.type1 = cursor.getString(cursor.getColumnIndex("Type1"));
        item.id2 = cursor.getLong(cursor.getColumnIndex("Id2"));
        item.title2 = cursor.getString(cursor.getColumnIndex("Title2"));
        item.lon2 = cursor.getDouble(cursor.getColumnIndex("Lon2"));
        item.lat2 = cursor.getDouble(cursor.getColumnIndex("Lat2"));
        item.type2 = cursor.getString(cursor.getColumnIndex("Type2"));
        item.id3 = cursor.getLong(cursor.getColumnIndex("Id3"));
        item.title3 = cursor.getString(cursor.getColumnIndex("Title3"));
        item.lon3 = cursor.getDouble(cursor.getColumnIndex("Lon3"));
        item.lat3 = cursor.getDouble(cursor.getColumnIndex("Lat3"));
        item.type3 = cursor.getString(cursor.getColumnIndex("Type3"));
        item.id4 = cursor.getLong(cursor.getColumnIndex("Id4"));
        item.title4 = cursor.getString(cursor.getColumnIndex("Title4"));
        item.lon4 = cursor.getDouble(cursor.getColumnIndex("Lon4"));
        item.lat4 = cursor.getDouble(cursor.getColumnIndex("Lat4"));
        item.type4 = cursor.getString(cursor.getColumnIndex("Type4"));

        return item;
    }

    /**
     * Deletes the row whose _id equals id; an id with no matching row deletes nothing.
     */
    public static void deleteById(Context context, long id) {
        SearchDatabaseHolder dbHelper = new SearchDatabaseHolder(context);
        SQLiteDatabase db = dbHelper.helper.getWritableDatabase();
        if (db != null) {
            db.delete("ItemSearch", "_id = " + id, null);
            db.close();
        }
    }

    /**
     * Empties the table but keeps it; with AUTOINCREMENT, SQLite does not reuse the ids of deleted
     * rows, so later inserts continue after the highest id used.
     */
    public static void clear(Context context) {
        SearchDatabaseHolder dbHelper = new SearchDatabaseHolder(context);
        SQLiteDatabase db = dbHelper.helper.getWritableDatabase();
        if (db != null) {
            db.execSQL("delete from ItemSearch");
            db.close();
        }
    }
}
