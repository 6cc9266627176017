/*
 * Names of the favorites table and its columns, shared by the CREATE statement in DbHelper and the
 * queries in FavoritesDao.
 */
package com.dravatro.flygpspro.database;

public class DbContract {
    public static String tableName = "favorites";

    public static class FavoriteColumns {
        public static String itemIdColumn = "item_id";
        public static String nameColumn = "name";
        public static String latitudeColumn = "latitude";
        public static String longitudeColumn = "longitude";
        public static String timeColumn = "time";
        public static String typeColumn = "type";
    }
}
