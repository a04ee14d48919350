/*
 * Opens the search.db SQLite file and defines the ItemSearch table that SearchDao reads and
 * writes. SearchDatabaseHolder only wraps a new SearchOpenHelper, and the platform calls onCreate
 * or onUpgrade the first time a readable or writable database is requested from it.
 */
package app.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchDatabaseHolder {

    public SearchOpenHelper helper;

    public SearchDatabaseHolder(Context context) {
        super();
        this.helper = new SearchOpenHelper(context);
    }

    public static class SearchOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "search.db";
        /**
         * Raising this number makes the platform call onUpgrade for files created at a lower
         * version; for a version 1 file it passes oldVersion 1 and newVersion 2.
         */
        private static final int DATABASE_VERSION = 2;

        public SearchOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // If table creation throws, the exception is printed rather than propagated, and
            // ending the transaction without marking it successful rolls back this block.
            db.beginTransaction();
            try {

                // One autoincrement key, the name, the Modified timestamp, four 0/1 flags and four
                // location slots of id, title, longitude, latitude and type.
                db.execSQL("CREATE TABLE ItemSearch ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "Name TEXT, "
                        + "Modified INTEGER, "
                        + "IsPoi INTEGER, "
                        + "CityFilled INTEGER, "
                        + "StreetFilled INTEGER, "
                        + "BuildingFilled INTEGER, "
                        + "Id1 INTEGER, "
                        + "Title1 TEXT, "
                        + "Lon1 REAL, "
                        + "Lat1 REAL, "
                        + "Type1 TEXT, "
                        + "Id2 INTEGER, "
                        + "Title2 TEXT, "
                        + "Lon2 REAL, "
                        + "Lat2 REAL, "
                        + "Type2 TEXT, "
                        + "Id3 INTEGER, "
                        + "Title3 TEXT, "
                        + "Lon3 REAL, "
                        + "Lat3 REAL, "
                        + "Type3 TEXT, "
                        + "Id4 INTEGER, "
                        + "Title4 TEXT, "
                        + "Lon4 REAL, "
                        + "Lat4 REAL, "
                        + "Type4 TEXT "
                        + ");");

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it empty, so stored searches are
            // discarded rather than migrated.
            db.execSQL("DROP TABLE IF EXISTS ItemSearch");
            onCreate(db);
        }
    }

}
