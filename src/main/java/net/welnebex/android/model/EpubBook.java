/*
 * A book read from the service by url and title, then stored in the DbBookCache table together
 * with its rendered HTML and scroll offset. getBook reads a row back by url, save writes the whole
 * row, and the two update methods change a single column of an existing row.
 */
package net.welnebex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database_helpers.DbBookCache;

import org.json.JSONObject;

/**
 * The member's book: where the EPUB is, the HTML shown from it and how far the member scrolled.
 * Cached in DbBookCache by url.
 */
public class EpubBook {

	private String url;
	private String title;
	private String html;
	private int scrollY;

	/**
	 * Only url and title come from the service; html and scrollY stay unset until set or loaded
	 * from the cache.
	 */
	public void fromJSONObj(JSONObject json, String type) {
		url = json.optString("url");
		title = json.optString("title");
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public int getScrollY() {
		return scrollY;
	}

	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}

	/** The cached book with this url, or null. */
	public static EpubBook getBook(SQLiteDatabase db, String url) {
		Cursor c = db.query(DbBookCache.TABLE_BOOKS, new String[] { "title", "html", "scrolly" },
				"url = ?", new String[] { url }, null, null, null);
		try {
			// An empty cursor means no cached row for this url.
			if (!c.moveToFirst()) {
				return null;
			}
			EpubBook book = new EpubBook();
			book.url = url;
			// The column indexes follow the projection order above: title, html, scrolly.
			book.title = c.getString(0);
			book.html = c.getString(1);
			book.scrollY = c.getInt(2);
			return book;
		} finally {
			c.close();
		}
	}

	public void save(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("title", title);
		values.put("html", html);
		values.put("scrolly", scrollY);
		values.put("savedon", System.currentTimeMillis());
		// CONFLICT_REPLACE overwrites any earlier row with the same url, so saving again also
		// resets savedon to now.
		db.insertWithOnConflict(DbBookCache.TABLE_BOOKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateSavedOn(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("savedon", System.currentTimeMillis());
		// Changes nothing when no row with this url has been saved yet.
		db.update(DbBookCache.TABLE_BOOKS, values, "url = ?", new String[] { url });
	}

	public void updateScrolly(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("scrolly", scrollY);
		db.update(DbBookCache.TABLE_BOOKS, values, "url = ?", new String[] { url });
	}
}
