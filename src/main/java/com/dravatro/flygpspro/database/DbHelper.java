/*
 * Opens the single-table favorites database, creating the table on first open and rebuilding it
 * when the version changes.
 */
package com.dravatro.flygpspro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    public static DbHelper instance;
    /**
     * Coordinates and time are stored as TEXT, which is why FavoritesDao parses them back into
     * numbers when reading.
     */
    private static final String createTableSql = "CREATE TABLE IF NOT EXISTS " + DbContract.tableName + " ("
            + DbContract.FavoriteColumns.itemIdColumn + " TEXT NOT NULL,"
            + DbContract.FavoriteColumns.nameColumn + " TEXT NOT NULL,"
            + DbContract.FavoriteColumns.latitudeColumn + " TEXT NOT NULL,"
            + DbContract.FavoriteColumns.longitudeColumn + " TEXT NOT NULL,"
            + DbContract.FavoriteColumns.timeColumn + " TEXT NOT NULL,"
            + DbContract.FavoriteColumns.typeColumn + " INTEGER NOT NULL"
            + " );";
    private static final String dropTableSql = "DROP TABLE IF EXISTS " + DbContract.tableName;
    /**
     * Lazily creates one shared helper; later calls return that helper whatever Context they pass.
     */
    public static DbHelper getInstance (Context context){
        if (instance == null)
            instance = new DbHelper(context);
        return instance;
    }

    public DbHelper(Context context) {
        super(context, "fakegpspro.db", null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table on any version change, up or down, deletes every saved favorite.
        db.execSQL(dropTableSql);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
