/*
 * Reads and writes FavoriteItem rows through the shared DbHelper. saveFavorite inserts or updates
 * by item id after looking the id up with queryFavorites. getFavoritesByType filters by type and
 * sorts newest first, and deleteFavorite removes rows by id. Each call opens the database itself,
 * so calls need no set-up order.
 */
package com.dravatro.flygpspro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravatro.flygpspro.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FavoritesDao {
    public static FavoritesDao instance;

    public static FavoritesDao getInstance() {
        if (instance == null)
            instance = new FavoritesDao();
        return instance;
    }
    public long saveFavorite(Context context, FavoriteItem info){
        // A null item is rejected with -1, the same value a failed insert returns.
        if (info == null){
            LogUtil.logDebug("info info null");
            return -1;
        }
        // An item without an id gets the current time in milliseconds as its id. The id is written
        // into the caller's object, so saving that object again becomes an update.
        if (TextUtils.isEmpty(info.itemId))
            info.itemId = String.valueOf(System.currentTimeMillis());
        ContentValues values = new ContentValues();

        values.put(DbContract.FavoriteColumns.itemIdColumn, info.itemId);
        values.put(DbContract.FavoriteColumns.nameColumn, info.name);
        values.put(DbContract.FavoriteColumns.latitudeColumn, info.latitude);
        values.put(DbContract.FavoriteColumns.longitudeColumn, info.longitude);
        values.put(DbContract.FavoriteColumns.timeColumn, info.time);
        values.put(DbContract.FavoriteColumns.typeColumn, info.type);

        SQLiteDatabase database = DbHelper.getInstance(context).getWritableDatabase();
        // Looks up an existing row with this id to choose between insert and update, which makes
        // saving an upsert keyed on item_id.
        ArrayList<FavoriteItem> savedInfos = queryFavorites(context, DbContract.FavoriteColumns.itemIdColumn + "=?", new String[]{String.valueOf(info.itemId)}, null ,null);
        long result;

        if (savedInfos == null || savedInfos.isEmpty()){
            /**
             * start insert
             */
            result = database.insert(DbContract.tableName, null, values);
        }else {
            /**
             * start update
             */
            result = database.update(DbContract.tableName, values, DbContract.FavoriteColumns.itemIdColumn + "=?", new String[]{savedInfos.get(0).itemId});
        }
        database.close();
        if (result == -1)
            LogUtil.logDebug("insert or update fail ");
        // The result means different things per branch: the new row id after an insert, the count
        // of changed rows after an update, and -1 for a failed insert.
        return result;
    }
    public ArrayList<FavoriteItem> getFavoritesByType(Context context, int type){
        ArrayList<FavoriteItem> items = queryFavorites(context, DbContract.FavoriteColumns.typeColumn + "=?", new String[]{String.valueOf(type)}, null ,null);
        if (items != null && !items.isEmpty()){
            // newest first
            Collections.sort(items, new Comparator<FavoriteItem>() {
                @Override
                public int compare(FavoriteItem o1, FavoriteItem o2) {
                    // Compares instead of subtracting, so large time gaps cannot overflow; for
                    // example, times 200 and 100 put 200 first. Equal times keep query order,
                    // because Collections.sort is stable.
                    return o1.time > o2.time ? -1 : (o1.time < o2.time ) ? 1:0 ;
                }
            });
        }
        return items;
    }
    /**
     * Never returns null: a missing or empty result gives an empty list. An empty limit means no
     * LIMIT clause.
     */
    public ArrayList<FavoriteItem> queryFavorites(Context context, String selection, String[] selectionArgs, String orderBy, String limit){
        SQLiteDatabase database = DbHelper.getInstance(context).getWritableDatabase();
        // The cursor reads below use positions 0 to 5, so this array's order must match them.
        String[] COLUMNS = {
                DbContract.FavoriteColumns.itemIdColumn,
                DbContract.FavoriteColumns.nameColumn,
                DbContract.FavoriteColumns.latitudeColumn,
                DbContract.FavoriteColumns.longitudeColumn,
                DbContract.FavoriteColumns.timeColumn,
                DbContract.FavoriteColumns.typeColumn,
        };
        Cursor cursor = null;
        if (TextUtils.isEmpty(limit))
            cursor = database.query(DbContract.tableName, COLUMNS, selection, selectionArgs, null, null, orderBy);
        else
            cursor = database.query(DbContract.tableName, COLUMNS, selection, selectionArgs, null, null, orderBy, limit);
        ArrayList<FavoriteItem> infos = null;
        if (cursor == null || cursor.getCount() == 0){
            /**
             * Nothing to return
             */
            if (cursor != null)
                cursor.close();
            infos = new ArrayList<>();
        }else {
            infos = new ArrayList<>();
            while (cursor.moveToNext()){
                FavoriteItem info = new FavoriteItem();
                info.itemId = cursor.getString(0);
                info.name = cursor.getString(1);
                // Stored TEXT is parsed back into numbers. A value that is not a number throws
                // NumberFormatException and ends the whole query.
                info.latitude = Double.parseDouble(cursor.getString(2));
                info.longitude = Double.parseDouble(cursor.getString(3));
                info.time = Long.parseLong(cursor.getString(4));
                info.type = cursor.getInt(5);
                infos.add(info);
            }
            cursor.close();
        }
        return infos;
    }
    public boolean deleteFavorite(Context context, String infoId){
        SQLiteDatabase database = DbHelper.getInstance(context).getWritableDatabase();
        int result = database.delete(DbContract.tableName, DbContract.FavoriteColumns.itemIdColumn + "=?", new String[]{infoId});
        // True if at least one row matched the id; an unknown id returns false.
        return result > 0;
    }
}
