/*
 * Reads addresses, points of interest (POIs) and the list of installed maps from per-map SQLite
 * files named "<selectedMap>.smdb" under a given directory, and turns the rows into SearchResult
 * or Item lists. Each public method opens its own database with localized collators turned off,
 * builds one query from its arguments, walks the cursor, and closes the database before returning.
 * Exceptions inside the try blocks are caught, so callers get whatever list had been built, often
 * an empty one. The country argument selects a localized name column ("name_" plus the country) or
 * a localized type column. hasColumn probes the schema, either to fall back to "en" or to choose
 * between query variants with and without nearest-city columns, and nothing is kept between calls.
 */
package app.geosearch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import resources.ResourceHelper;

/**
 * Has only static methods and no fields, so each call opens, uses and closes its own connection to
 * the map database.
 */
public class MapDataSource {

    /**
     * Picks one SQL query from the pair of listMode and level, runs it, and turns the rows into
     * results through readPlaces. City results are then ordered by sortPlaces and street results
     * by name. Pairs that no case handles, such as Saved with Street or House, leave query as the
     * empty string. parentId is the id of the enclosing city for streets, or of the street for
     * buildings. name is a search text, except in Saved mode, where it carries a city id.
     */
    public static ArrayList<SearchResult> searchAddresses(Context context, File filesDir, String selectedMap, AddressLevel level, ListMode listMode, String country, long parentId, String name) {
        ArrayList<SearchResult> places = new ArrayList<SearchResult>();
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                filesDir + File.separator + selectedMap + ".smdb",
                null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // query and selectionArgs are filled by the switch below; the number of placeholders
            // in query must match the length of selectionArgs at the rawQuery call.
            String query = "";
            Cursor cursor = null;
            String nameColumn = "name";
            String[] selectionArgs = null;
            // With "default" the base "name" column is used; any other code is appended, so "de"
            // reads the column "name_de". A null country throws here inside the try, so the method
            // returns its empty list.
            if (!country.equals("default")) {
                nameColumn = "name_" + country;
            }
            // Decides between two city-table layouts. With nearestcity, the queries also return
            // villages and hamlets with their nearest town and its distance, and they are capped
            // at 200 rows without ordering. Without it, the queries return only towns and cities,
            // ordered by name.
            boolean hasNearestCity = hasColumn(database, "city", "nearestcity");
            switch (listMode) {
                case Saved:
                    switch (level) {
                        case House:
                            break;
                        case Street:
                            break;
                        case City:
                            if (!hasNearestCity) {
                                // Saved mode fetches a single city by id, and the id is bound from
                                // name. The name column is selected a second time under the alias
                                // Additionally, so LIKE filters in other modes can refer to it by
                                // that fixed name.
                                query = "select id, " + nameColumn + "," + nameColumn + " as Additionally," +
                                    "longitude,latitude,city_type from city where city_type in ('town','city') and id = ? order by " + nameColumn + "  ASC";
                            } else {
                                query = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude,city_type," +
                                    "nearestcity,nearestcitydistance from city where id = ? and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            }
                            selectionArgs = new String[]{ name };
                            break;
                        default:
                            break;
                    }
                    break;
                case First50:
                    switch (level) {
                        case City:
                            // Without nearest-city data, towns and cities come back sorted by name
                            // and capped at 500. With it, villages and hamlets are included as
                            // well, and the order is left to sortPlaces.
                            query = (!hasNearestCity) ? "select * from city where city_type in ('town','city') order by " + nameColumn + "  ASC LIMIT 500" : "select * from city where city_type in ('town','city','village','hamlet') LIMIT 500";
                            break;
                        case Street:
                            // parentId is a long, so the concatenation always inserts plain
                            // decimal digits; streets are capped at 300.
                            query = "select * from street where city =" + parentId + "  LIMIT 300";
                            break;
                        case House:
                            // CAST(name AS INTEGER) sorts house numbers numerically, so "9" comes
                            // before "10". SQLite casts a leading numeric prefix, so "12a" sorts
                            // as 12, and a name without leading digits sorts as 0.
                            query = "select * from building where street =" + parentId + " order by CAST(name AS INTEGER)";
                            break;
                        default:
                            break;
                    }
                    // None of the queries in this mode has a placeholder, so an empty argument
                    // array is bound.
                    selectionArgs = new String[0];
                    break;
                case ByOneLetter:
                    switch (level) {
                        case Street:
                            query = "select id, " + nameColumn + ",citypart," + nameColumn + " as Additionally,longitude,latitude from street " +
                                "where city=" + parentId + " and " + nameColumn + " LIKE ?    LIMIT 200";
                            // A prefix match: "ab" becomes "AB%". For ASCII letters SQLite's LIKE
                            // ignores case, so this still matches "Abbey Road".
                            selectionArgs = new String[]{ name.toUpperCase() + "%"};
                            break;
                        case House:
                            // Like the street case, this matches house numbers by prefix, so "1"
                            // matches "1", "12" and "1a", still ordered by their numeric value.
                            query = "select * from building where street =" + parentId + " and name LIKE ? order by CAST(name AS INTEGER)  ASC";
                            selectionArgs = new String[]{ name.toUpperCase() + "%"};
                            break;
                        case City:
                            if (hasNearestCity) {
                                // The nearest-city variant has one placeholder, which is bound to
                                // the prefix pattern below.
                                query = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude,city_type,nearestcity," +
                                    "nearestcitydistance from city where " + nameColumn + " LIKE ? and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            } else {
                                query = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude," +
                                    "city_type from city where city_type in ('town','city') and (" + nameColumn + " LIKE ? OR Additionally LIKE ?) order by " +
                                    nameColumn + "  ASC LIMIT 200";
                            }
                            // A single prefix pattern, built from the upper-cased search text with
                            // "%" appended.
                            selectionArgs = new String[]{ name.toUpperCase() + "%"};
                            break;
                        default:
                            break;
                    }
                    break;
                case All:
                    switch (level) {
                        case Street:
                            // All mode matches the search text anywhere a word starts. The first
                            // placeholder receives a pattern for a match after a space inside the
                            // name, and the second a pattern for a match at the very start.
                            query = "select id, " + nameColumn + ",citypart," + nameColumn + " as Additionally,longitude,latitude" +
                                " from street where city="
                                + parentId + " and (" + nameColumn + " LIKE ? OR Additionally LIKE ?) LIMIT 200";
                            // The text is normalized to an initial capital followed by lower case,
                            // so "main STREET" gives "% Main street%" and "Main street%". An empty
                            // name makes substring throw, which the catch below absorbs, and the
                            // result is an empty list.
                            selectionArgs = new String[]{ "% " + name.substring(0, 1).toUpperCase() + name.trim().substring(1).toLowerCase() + "%",
                                name.substring(0, 1).toUpperCase() + name.trim().substring(1).toLowerCase() + "%" };
                            break;
                        case City:
                            if (hasNearestCity) {
                                query = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude," +
                                    "city_type,nearestcity,nearestcitydistance from city where (" + nameColumn + " LIKE ? OR Additionally LIKE ?) and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            } else {
                                query = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude," +
                                    "city_type from city where city_type in ('town','city') and (" + nameColumn + " LIKE ? OR Additionally LIKE ?) order by " +
                                    nameColumn + "  ASC";
                            }
                            // Same two-pattern scheme as the street case. A city named "Old
                            // Harbor" is found by "harbor" through the first pattern and by "old"
                            // through the second.
                            selectionArgs = new String[]{ "% " + name.substring(0, 1).toUpperCase() + name.trim().substring(1).toLowerCase() + "%",
                                name.substring(0, 1).toUpperCase() + name.trim().substring(1).toLowerCase() + "%" };
                            break;
                        default:
                            break;
                    }
                    break;

            }
            // Binds selectionArgs to the placeholders in order; readPlaces takes ownership of the
            // cursor and closes it.
            cursor = database.rawQuery(query, selectionArgs);
            // Building rows are always read from the plain "name" column, whatever the country.
            // Other levels use the localized column chosen above.
            if(level == AddressLevel.House) {
                places = readPlaces(context, cursor, filesDir, selectedMap, level, "name");
            } else {
                places = readPlaces(context, cursor, filesDir, selectedMap, level, nameColumn);
            }
            // For cities, kind holds the nearest town of a village or hamlet and is empty
            // otherwise, so sortPlaces lists towns and cities first, then villages grouped by
            // their nearest town.
            if(level == AddressLevel.City) {
                sortPlaces(places);
            }
            if(level == AddressLevel.Street) {
                // String.compareTo orders by UTF-16 code units, so upper-case names sort before
                // lower-case ones: "Zeta" comes before "alpha".
                Collections.sort(places, new Comparator<SearchResult>() {
                    public int compare(SearchResult o1, SearchResult o2) {
                        return o1.name.compareTo(o2.name);
                    }});
            }
        } catch (Exception ex) {

        }
        // Placed after the catch, so the database is closed on the success path and the failure
        // path alike.
        if (database != null) {
            database.close();
        }
        return places;
    }

    /**
     * Returns the city that has the most street rows. The subquery groups streets by city and
     * keeps only the first id after sorting by count, so the list normally holds at most one
     * entry. Its name comes from the localized column picked by country.
     */
    public static ArrayList<SearchResult> findTopCities(File filesDir, String selectedMap, String country) {
        ArrayList<SearchResult> places = new ArrayList<SearchResult>();
        SQLiteDatabase database = null;
            try {
            String nameColumn = "name";
            if (!country.equals("default")) {
                nameColumn = "name_" + country;
            }

            database = SQLiteDatabase.openDatabase(
                filesDir + File.separator + selectedMap + ".smdb",
                null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // String.format gets no arguments here, and the text contains no format specifiers, so
            // the query string passes through unchanged.
            Cursor cursor = database.rawQuery(String.format("select * from city where id in " +
                " (select city  from street group by city order by count(city) desc LIMIT 1)"), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    SearchResult place = new SearchResult();
                    place.id = cursor.getLong(cursor.getColumnIndex("id"));
                    place.name = cursor.getString(cursor.getColumnIndex(nameColumn));
                    place.latitude = latitude;
                    place.longitude = longitude;
                    places.add(place);
                }
                cursor.close();
            }
        } catch (Exception ex) {
        }
        if (database != null) {
            database.close();
        }
        return places;
    }

    /**
     * Finds POIs inside a latitude and longitude box whose name matches the search text in any of
     * five ways. Each result is labeled with its localized type name and carries its distance in
     * meters from the current position.
     */
    public static ArrayList<SearchResult> searchPoisByName(File filesDir,
                                                           double currentLatitude, double currentLongitude, String selectedMap,
                                                           String country, String text, double maxLat, double minLat, double maxLon, double minLon) {
        ArrayList<SearchResult> places = new ArrayList<SearchResult>();
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                filesDir + File.separator + selectedMap + ".smdb",
                null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The %s slots take the type-name column and then the box bounds. Doubles passed to %s
            // are rendered with Double.toString, so the decimal point does not depend on the
            // device locale. The bounds must be passed minimum first, because BETWEEN with a
            // larger lower bound matches nothing. This is why the format calls reorder the
            // parameters, which the method receives maximum first.
            String query = "select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.id in " +
                " (   select id from poi where latitude between %s and %s  intersect   " +
                "select id from poi where longitude between %s and %s ) " +
                "and t.typeid=p.typeid and p.subtype = t.tagvalue and " +
                "(p.name LIKE ? or p.name LIKE ? or p.name LIKE ? or p.name LIKE ? " +
                "or p.name LIKE ?)";
            Cursor cursor = null;
            // Normalizes to an initial capital and lower case, so "cAFE" becomes "Cafe". An empty
            // text throws in substring and yields an empty list.
            String capitalized = text.substring(0, 1).toUpperCase() + text.trim().substring(1).toLowerCase();
            // the last pattern uses the text as typed
            String[] patterns = new String[]{ "%" + capitalized + "%", capitalized + "%",
                    "%" + capitalized, capitalized, "%" + text + "%" };
            // Here country is itself the column name in poitype, such as "de", unlike the "name_"
            // prefix used for addresses; when no such column exists, the English column is used.
            if (hasColumn(database, "poitype", country)) {
                cursor = database.rawQuery(String.format(query,
                        country, minLat, maxLat, minLon, maxLon), patterns);
            } else {
                cursor = database.rawQuery(String.format(query,
                        "en", minLat, maxLat, minLon, maxLon), patterns);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    SearchResult place = new SearchResult();
                    // Great-circle distance in meters from the current position, computed by
                    // distanceMeters.
                    place.distance = distanceMeters(currentLatitude, currentLongitude,
                            latitude, longitude);
                    // A POI without a name is shown by its type name alone, and a named one as
                    // "Name (Type)". In this method kind receives the typeid value as text.
                    if (cursor.getString(cursor.getColumnIndex("name")).length() == 0) {
                        place.name = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                        place.kind = cursor.getString(cursor.getColumnIndex("typeid")).toString();
                    } else {
                        place.name = cursor.getString(cursor.getColumnIndex("name")).toString() + " (" +
                              cursor.getString(cursor.getColumnIndex("TypeName")).toString() + ")";
                        place.kind = cursor.getString(cursor.getColumnIndex("typeid")).toString();
                    }
                    place.longitude = longitude;
                    place.latitude = latitude;
                    places.add(place);
                }
                cursor.close();
            }
        } catch (Exception ex) {

        }
        if (database != null) {
            database.close();
        }
        return places;
    }

    /**
     * Returns every POI inside the box with no name filter. It uses the same join and labeling as
     * searchPoisByName, except that kind holds the type name rather than the typeid.
     */
    public static ArrayList<SearchResult> loadPoisInBounds(File filesDir, double currentLatitude,
        double currentLongitude, String selectedMap, String country, double maxLat, double minLat,
        double maxLon, double minLon) {
        ArrayList<SearchResult> places = new ArrayList<SearchResult>();
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                filesDir + File.separator + selectedMap + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String query = "select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.id in " +
                " (   select id from poi where latitude between %s and %s  intersect   " +
                "select id from poi where longitude between %s and %s ) " +
                "and t.typeid=p.typeid and p.subtype = t.tagvalue";
            Cursor cursor = null;
            // The column probe and the fallback to "en" work as in searchPoisByName. No
            // placeholders are used, so the arguments are null.
            if(hasColumn(database, "poitype", country)) {
                cursor = database.rawQuery(String.format(query, country, minLat, maxLat, minLon, maxLon), null);
            } else {
                cursor = database.rawQuery(String.format(query, "en", minLat, maxLat, minLon, maxLon), null);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    SearchResult place = new SearchResult();
                    place.distance = distanceMeters(currentLatitude, currentLongitude, latitude, longitude);
                    // An empty name falls back to the type name. Otherwise the display text is
                    // "Name (Type)", for example "Central (Library)".
                    if (cursor.getString(cursor.getColumnIndex("name")).length() == 0) {
                        place.name = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                        place.kind = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    } else {
                        place.name = cursor.getString(cursor.getColumnIndex("name")).toString() + " (" +
                                 cursor.getString(cursor.getColumnIndex("TypeName")).toString() + ")";
                        place.kind = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    }
                    place.longitude = longitude;
                    place.latitude = latitude;
                    places.add(place);
                }
                cursor.close();
            }
        } catch (Exception ex) {
        }
        if (database != null) {
            database.close();
        }
        return places;
    }
    /**
     * Returns all POIs whose typeid equals typeId, joined to poitype for the localized type name.
     * The rows are labeled and measured in the same way as in loadPoisInBounds.
     */
    public static ArrayList<SearchResult> loadPoisByType(File filesDir, double currentLatitude,
        double currentLongitude, String selectedMap, String country, int typeId, double maxLat,
        double minLat, double maxLon, double minLon) {
        ArrayList<SearchResult> places = new ArrayList<SearchResult>();
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                filesDir + File.separator + selectedMap + ".smdb",
                null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = null;
            // typeId is an int, so %s inserts plain digits into the query. The localized column is
            // chosen with the same country probe and "en" fallback.
            if(hasColumn(database, "poitype", country)) {
                cursor = database.rawQuery(String.format("select  p.*, t.%s as TypeName from " +
                        "Poi as p, poitype as t where p.typeid=%s and t.typeid=p.typeid " +
                        "and p.subtype = t.tagvalue", country, typeId), null);
            } else {
                cursor = database.rawQuery(String.format("select  p.*, t.%s as TypeName from " +
                        "Poi as p, poitype as t where p.typeid=%s and t.typeid=p.typeid " +
                        "and p.subtype = t.tagvalue", "en", typeId), null);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    SearchResult place = new SearchResult();
                    place.distance = distanceMeters(currentLatitude, currentLongitude,
                            latitude, longitude);
                    if (cursor.getString(cursor.getColumnIndex("name")).length() == 0) {
                        place.name = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                        place.kind = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    } else {
                        place.name = cursor.getString(cursor.getColumnIndex("name")).toString() + " (" +
                                cursor.getString(cursor.getColumnIndex("TypeName")).toString() + ")";
                        place.kind = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    }
                    place.longitude = longitude;
                    place.latitude = latitude;
                    places.add(place);
                }
                cursor.close();
            }
        } catch (Exception ex) {
        }
        if (database != null) {
            database.close();
        }
        return places;
    }

    /**
     * Lists the POI categories from the Types table in their ordershow order. Each Item gets the
     * localized name as label, the nameicon value as value, and the row id as rank.
     */
    public static ArrayList<Item> loadPoiTypes(File filesDir, String selectedMap, String country) {
        ArrayList<Item> types = new ArrayList<>();
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                filesDir + File.separator + selectedMap + ".smdb",
                null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = null;
            // The probe is made on Types, not on poitype, because this query reads the localized
            // name from that table.
            if(hasColumn(database, "Types", country)) {
                cursor = database.rawQuery(String.format(
                    "SELECT %s as TypeName, nameicon as NameIcon, id as ID FROM " +
                        " Types ORDER BY ordershow ASC", country), new String[0]);
            } else {
                cursor = database.rawQuery(String.format(
                    "SELECT %s as TypeName, nameicon as NameIcon, id as ID FROM " +
                        " Types ORDER BY ordershow ASC", "en"), new String[0]);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Item type = new Item();
                    type.label = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    type.value = cursor.getString(cursor.getColumnIndex("NameIcon")).toString();
                    type.rank = cursor.getInt(cursor.getColumnIndex("ID"));
                    types.add(type);
                }
                cursor.close();
            }
        } catch (Exception ex) {
        }
        if (database != null) {
            database.close();
        }
        return types;
    }

    /**
     * True when at least one building row references streetId. Any failure yields false, and the
     * database is closed on both paths.
     */
    public static boolean hasBuildings(File filesDir, String selectedMap, long streetId) {
        boolean hasBuildings = false;
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                 filesDir + File.separator + selectedMap + ".smdb",
                 null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // count(*) always returns exactly one row, so moveToFirst succeeds unless the query
            // itself fails.
            Cursor cursor = database.rawQuery("select count(*) as cnt from building where street=" + streetId,
                new String[0]);
            if (cursor.moveToFirst()) {
                hasBuildings = cursor.getInt(cursor.getColumnIndex("cnt")) > 0;
            }
            cursor.close();
            database.close();
        } catch (Exception ex) {
            if (database != null) {
                database.close();
            }
        }
        return hasBuildings;
    }
    /**
     * Same shape as hasBuildings, applied to streets in the city with id cityId: true only when
     * the count is above zero.
     */
    public static boolean hasStreets(File filesDir, String selectedMap, int cityId) {
        boolean hasStreets = false;
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                 filesDir + File.separator + selectedMap + ".smdb",
                 null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = database.rawQuery("select count(*) as cnt from street where city=" + cityId,
                new String[0]);
            if (cursor.moveToFirst()) {
                hasStreets = cursor.getInt(cursor.getColumnIndex("cnt")) > 0;
            }
            cursor.close();
            database.close();
        } catch (Exception ex) {
            if (database != null) {
                database.close();
            }
        }
        return hasStreets;
    }
    // true when the table has a column of that name
    private static boolean hasColumn(SQLiteDatabase database, String tableName, String name) {
        // LIMIT 0 returns no rows, but the cursor still describes every column, so the check reads
        // no data. A missing table throws, and the method falls through to false.
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0",
            	 null);
            try {
                return cursor.getColumnIndex(name) != -1;
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * nameColumn is the column the display name is read from, and each row becomes one
     * SearchResult.
     */
    private static ArrayList<SearchResult> readPlaces(Context context, Cursor cursor,
            File filesDir, String selectedMap, AddressLevel level, String nameColumn) {
        ArrayList<SearchResult> places = new ArrayList<SearchResult>();
        if (cursor != null) {
            // An empty cursor makes moveToFirst return false, so the list stays empty, but the
            // cursor is still closed below.
            if (cursor.moveToFirst()) {
                do {
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    SearchResult place = new SearchResult();
                    place.id = cursor.getLong(cursor.getColumnIndex("id"));
                    place.name = cursor.getString(cursor.getColumnIndex(nameColumn));
                    // An empty name is replaced by a single space, so later code always has at
                    // least one character to show.
                    if (cursor.getString(cursor.getColumnIndex(nameColumn)).isEmpty()) {
                        place.name = " ";
                    }
                    place.kind = "";
                    // The nearest-town suffix applies only at City level, only when the query
                    // returned a nearestcity column, only to villages and hamlets, and only when
                    // that value is not NULL. Towns and cities keep kind empty.
                    if (cursor.getColumnIndex("nearestcity") > -1 && level == AddressLevel.City &&
                           (cursor.getString(cursor.getColumnIndex("city_type")).equals("village") || cursor.getString(cursor.getColumnIndex("city_type")).equals("hamlet")) &&
                        !cursor.isNull(cursor.getColumnIndex("nearestcity"))) {
                        // kind becomes the nearest town's name, which sortPlaces later uses to
                        // group villages under their town.
                        place.kind = cursor.getString(cursor.getColumnIndex("nearestcity"));

                        // Converts the stored meters to kilometers. With the "#.00" pattern, 12500
                        // gives "12.50", and 800 gives ".80", because "#" allows no leading zero.
                        // DecimalFormat uses the default locale's decimal separator.
                        double nearestCityDistance = cursor.getDouble(cursor.getColumnIndex("nearestcitydistance")) * 0.001;

                        NumberFormat formatter = new DecimalFormat("#.00");
                        String unit = null;
                        try {
                            // The unit label is looked up by resource name through ResourceHelper.
                            // If the lookup fails, the stack trace is printed and unit stays null.
                            unit = context.getString(ResourceHelper.getStringId("kilometer_value"));
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }


                        // Produces text such as "Oakfield (Riverton, 12.50 <unit>)", appended to
                        // the name read above.
                        place.name = place.name + " (" + cursor.getString(cursor.getColumnIndex("nearestcity")) + ", " + formatter.format(nearestCityDistance) + " " + unit +")";


                    }
                    place.latitude = latitude;
                    place.longitude = longitude;
                    // Whenever the row has a citypart column, which is true for street queries, it
                    // replaces kind, including any nearest-town value set above.
                    if (cursor.getColumnIndex("citypart") > -1) {
                        place.kind = cursor.getString(cursor.getColumnIndex("citypart"));
                    }
                    places.add(place);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return places;
    }

    /**
     * Builds at most one kind of entry, a title taken from country after its last dot:
     * "a.b.Berlin" gives "Berlin", and a string with no dot is used whole. The entry is added once
     * for each ".map" file whose base name matches the title, ignoring case, and that has a
     * ".smdb" file of exactly that base name in the same directory.
     */
    public static ArrayList<SearchResult> listMaps(File filesDir, String country) {
        ArrayList<SearchResult> places = new ArrayList<SearchResult>();
        String baseTitle = country.substring(country.lastIndexOf(".") + 1);
        SearchResult mapEntry = new SearchResult();
        mapEntry.name = baseTitle;
        mapEntry.kind = baseTitle.toLowerCase();
        File[] files = filesDir.listFiles();
        for (File file : files) {
            if (file.isFile() && file.getPath().endsWith(".map")) {
                String fileName = file.getName();
                String fileTitle = "";
                int lastIndex = fileName.lastIndexOf(".");
                // Requiring lastIndex > 0 leaves the title empty for a hidden name such as ".map".
                // An empty title never equals a non-empty kind.
                if (lastIndex > 0) {
                    fileTitle = fileName.substring(0, lastIndex);
                }
                for (File dbFile : files) {
                    if (dbFile.isFile() && dbFile.getName().equals(fileTitle + ".smdb")) {
                        // The same mapEntry object is added for each match, so every element of
                        // the list refers to one instance.
                        if (fileTitle.toLowerCase().equals(mapEntry.kind)) {
                            places.add(mapEntry);
                        }
                    }
                }
            }
        }
        // Sorts by name with String.compareTo. All elements here share one name, so the order is
        // unchanged.
        Collections.sort(places, new Comparator<SearchResult>() {
            public int compare(SearchResult o1, SearchResult o2) {
                return o1.name.compareTo(o2.name);
            }});
        return places;
    }

    // measured in meters
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double latDistance = toRadians(lat2 - lat1);
        double lonDistance = toRadians(lon2 - lon1);
        // a is the squared half-chord between the points; it lies in the range 0 to 1 for valid
        // coordinates, so Math.sqrt and Math.asin below stay defined.
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double R = 6372800;
        return R * c;
    }

    /**
     * Degrees to radians, so 180 gives π and 90 gives π/2.
     */
    private static double toRadians(double deg) {
        return deg / 180 * Math.PI;
    }

    /**
     * Orders by kind first and then by name. Entries with an empty kind, such as towns and cities,
     * sort ahead of villages, which share their nearest town's name as kind. Within each group the
     * order is alphabetical and case-sensitive.
     */
    private static void sortPlaces(ArrayList<SearchResult> places) {
        Collections.sort(places, new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult lhs, SearchResult rhs) {
                if (lhs.kind.compareTo(rhs.kind) != 0) {
                    return lhs.kind.compareTo(rhs.kind);
                } else {
                    return lhs.name.compareTo(rhs.name);
                }
            }
        });
    }
}
