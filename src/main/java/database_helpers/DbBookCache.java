/*
 * SQLite helper for the local book cache database, at schema version 1, with a single table keyed
 * by url. Upgrading drops the table and recreates it, so every cached book, its HTML and its
 * scroll position are lost.
 */
package database_helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local cache of downloaded books, one row per book url (see EpubBook).
 */
public class DbBookCache extends SQLiteOpenHelper {

	public static final String TABLE_BOOKS = "books";

	public DbBookCache(Context context) {
		super(context, "bookcache.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// savedon holds a time in milliseconds, written by EpubBook.save and
		// EpubBook.updateSavedOn; both it and scrolly default to 0.
		db.execSQL("CREATE TABLE " + TABLE_BOOKS + " (url TEXT PRIMARY KEY, title TEXT, html TEXT,"
				+ " scrolly INTEGER NOT NULL DEFAULT 0, savedon INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKS);
		onCreate(db);
	}
}
