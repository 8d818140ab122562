/*
 * Keeps story records in one SQLite table. Each public method opens the database, runs one
 * statement or query, and calls close() before returning, so callers never hold a connection.
 * Reads return rows in insertion order. Raising the schema version wipes every stored record
 * through onUpgrade.
 */
package com.elnevik.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored stories, one table of AndroidVideoId records.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String TABLE_VIDEOS = "videos";

	public DatabaseHandler(Context context) {
		// Database file "elnevik" at version 1. Any higher version runs onUpgrade on first open.
		super(context, "elnevik", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An INTEGER PRIMARY KEY id is assigned by SQLite in increasing order, which gives the
		// read order. name carries no unique constraint, so the same name can be stored twice.
		db.execSQL("CREATE TABLE " + TABLE_VIDEOS
				+ " (id INTEGER PRIMARY KEY, name TEXT, date TEXT, title TEXT, thumbnail TEXT, type TEXT, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table and recreates it empty, with no migration.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEOS);
		onCreate(db);
	}

	public void addVideo(AndroidVideoId video) {
		ContentValues values = new ContentValues();
		values.put("name", video.getName());
		values.put("date", video.getDate());
		values.put("title", video.getTitle());
		values.put("thumbnail", video.getThumbnail());
		values.put("type", video.getType());
		values.put("status", video.getStatus());
		// The row id returned by insert, or -1 on failure, is ignored.
		getWritableDatabase().insert(TABLE_VIDEOS, null, values);
		// Closing after each call means the next call reopens the database.
		close();
	}

	public List<AndroidVideoId> getAllVideoNotification() {
		List<AndroidVideoId> videos = new ArrayList<AndroidVideoId>();
		// The column order here must match getString indexes 0 to 5 below. Ordering by id lists
		// the oldest record first.
		Cursor cursor = getReadableDatabase().query(TABLE_VIDEOS,
				new String[] { "name", "date", "title", "thumbnail", "type", "status" }, null, null, null, null, "id");
		// An empty table gives an empty list, never null.
		while (cursor.moveToNext()) {
			videos.add(new AndroidVideoId(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5)));
		}
		cursor.close();
		close();
		return videos;
	}

	/**
	 * Deletes every record of the video's name.
	 */
	public void deleteVideo(AndroidVideoId video) {
		// A name held by several rows removes them all, and a name with no rows removes nothing.
		getWritableDatabase().delete(TABLE_VIDEOS, "name = ?", new String[] { video.getName() });
		close();
	}

	/**
	 * Counts the unviewed records of the type.
	 */
	public int getAvailableTypeStatus(String type) {
		// Only the row count is used, so all columns are selected. status must be exactly
		// "unviewed" to count.
		Cursor cursor = getReadableDatabase().query(TABLE_VIDEOS, null, "type = ? AND status = ?",
				new String[] { type, "unviewed" }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		close();
		return count;
	}
}
