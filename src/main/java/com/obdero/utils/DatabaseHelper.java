/*
 * Keeps two sets of favourites in one SQLite database: plain image ids, and GifItems stored as
 * their id, title, url and flag. Each set has add, remove and membership methods keyed by its id
 * column. Each set also has a reader that returns rows in _id order, which is insertion order. The
 * UNIQUE id columns together with ignore-on-conflict inserts make adding an existing favourite a
 * no-op. SQLiteOpenHelper opens the database lazily on the first read or write and reuses it.
 */
package com.obdero.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obdero.model.GifItem;
import com.obdero.model.ImageInfo;

import java.util.ArrayList;
import java.util.List;

// Favourites: image ids of the main list and the 3D theme GifItems.
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "favorites.db";
    private static final String IMAGES = "images";
    private static final String GIFS = "gifs";

    public DatabaseHelper(Context context) {
        // Schema version 1; onCreate runs only when the database file is new, and a higher number
        // passed here makes the helper call onUpgrade.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // image_id is UNIQUE so an image is stored once; the AUTOINCREMENT _id gives the order the
        // readers sort by.
        db.execSQL("CREATE TABLE " + IMAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id TEXT UNIQUE)");
        db.execSQL("CREATE TABLE " + GIFS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, gif_id TEXT UNIQUE, title TEXT, url TEXT, flag TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: both tables are dropped and rebuilt, so every stored favourite is
        // discarded when the version rises.
        db.execSQL("DROP TABLE IF EXISTS " + IMAGES);
        db.execSQL("DROP TABLE IF EXISTS " + GIFS);
        onCreate(db);
    }

    public void addFavorite(String imageId) {
        ContentValues values = new ContentValues();
        values.put("image_id", imageId);
        // CONFLICT_IGNORE leaves an existing row untouched, so re-adding an id keeps its first _id
        // and its original place in the list.
        getWritableDatabase().insertWithOnConflict(IMAGES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFavorite(String imageId) {
        // Deleting an id that is not stored affects no rows and raises no error.
        getWritableDatabase().delete(IMAGES, "image_id = ?", new String[]{imageId});
    }

    public boolean isFavorite(String imageId) {
        return exists(IMAGES, "image_id = ?", imageId);
    }

    // the favourite images in the order they were added, or null when there are none
    public List<ImageInfo> getImages() {
        Cursor cursor = getReadableDatabase().query(IMAGES, new String[]{"image_id"}, null, null, null, null, "_id");
        // Stays null until the first row is read, so an empty table yields null rather than an
        // empty list, and callers must check for that.
        List<ImageInfo> images = null;
        while (cursor.moveToNext()) {
            if (images == null) {
                images = new ArrayList<ImageInfo>();
            }
            ImageInfo info = new ImageInfo();
            // Only the id is stored, so every other ImageInfo field keeps its default value.
            info.setImageId(cursor.getString(0));
            images.add(info);
        }
        cursor.close();
        return images;
    }

    public void addFavorite(GifItem item) {
        ContentValues values = new ContentValues();
        values.put("gif_id", item.getId());
        values.put("title", item.getTitle());
        values.put("url", item.getUrl());
        values.put("flag", item.getFlag());
        // Keyed by gif_id; if that id is already stored, the new title, url and flag are dropped,
        // not updated.
        getWritableDatabase().insertWithOnConflict(GIFS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFavorite(GifItem item) {
        getWritableDatabase().delete(GIFS, "gif_id = ?", new String[]{item.getId()});
    }

    public boolean isFavorite(GifItem item) {
        return exists(GIFS, "gif_id = ?", item.getId());
    }

    // the favourite GifItems in the order they were added; empty when there are none
    public List<GifItem> getFavorites() {
        Cursor cursor = getReadableDatabase().query(GIFS, new String[]{"gif_id", "title", "url", "flag"}, null, null, null, null, "_id");
        // Unlike getImages, the list is created up front, so no rows gives an empty list.
        List<GifItem> items = new ArrayList<GifItem>();
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            // GifItem is filled by Gson from its JSON keys
            JsonObject json = new JsonObject();
            // Columns are read by position, so indices 0 to 3 must keep matching the projection
            // order gif_id, title, url, flag.
            json.addProperty("ID", cursor.getString(0));
            json.addProperty("Title", cursor.getString(1));
            json.addProperty("URL", cursor.getString(2));
            json.addProperty("Flag", cursor.getString(3));
            items.add(gson.fromJson(json, GifItem.class));
        }
        cursor.close();
        return items;
    }

    private boolean exists(String table, String where, String value) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{"_id"}, where, new String[]{value}, null, null, null);
        // Any count above zero means present; the UNIQUE columns keep the count at 0 or 1 for both
        // callers.
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }
}
