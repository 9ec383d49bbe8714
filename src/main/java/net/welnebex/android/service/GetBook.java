/*
 * Loads the panel member's book in two steps: a POST returns the book's link data, then the EPUB
 * at that link is served from a local SQLite cache or downloaded and stored. doInBackground builds
 * the EpubBook from the reply's "book" object and passes it to downloadBook, which looks it up by
 * URL in DbBookCache. A cache hit only refreshes its saved time. A miss fetches the file with a
 * plain HTTP GET, keeps the text of one content resource as its HTML and saves the link.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import database_helpers.DbBookCache;

import java.io.InputStream;

import kankan.wheel.R;

import net.welnebex.android.model.EpubBook;
import net.welnebex.android.model.User;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBook extends WelneBexAsyncTask<User, Void, EpubBook> {

	private static final String GET_BOOK_METHOD_NAME = "surveyanalytics.welnebex.book";
	/**
	 * Kept so downloadBook can open DbBookCache from the worker thread.
	 */
	private Context cntx;
	
	public GetBook(Context context,
			IWelneBexAsyncTaskListener<EpubBook> handler) {
		super(context, handler);
		this.cntx = context;
	}

	@Override
	protected EpubBook doInBackground(User... params) {
		
		User user = params[0];

		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String payload = json.toString();

		RestRequest req = new RestRequest();
		req.setAction(RestAction.POST);
		req.setPayload(payload);
		req.setObjectPath(GET_BOOK_METHOD_NAME);

		RestResult result = req.getData(null);
		// Stays null when the request fails or the reply has no book object, because the
		// JSONException skips the assignment.
		EpubBook book = null;
		if (checkNoErrors(result)) {
			JSONObject bookJson = result.getResponse();
			try {
				bookJson = bookJson.getJSONObject("book");
				book = new EpubBook();
				book.fromJSONObj(bookJson, "");
				
				book = downloadBook(book);
				
			} catch (JSONException e) {
			}
			
		}
		return book;
	}

	/**
	 * Socket timeout in milliseconds, so a read may wait up to 60 s; the connection timeout below
	 * allows 10 s to connect.
	 */
	public final static int REST_REQUEST_SOCKET_TIMEOUT_DEFAULT = 60000;
	public final static int REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT = 10000;
	
	protected EpubBook downloadBook(EpubBook bookLink)
    {
    	SQLiteDatabase db = null;
		db = new DbBookCache(cntx).getReadableDatabase();
		EpubBook book = null;
		try {
			// The book URL is the cache key, and the readable database is closed before any
			// network work starts.
			book = EpubBook.getBook(db, bookLink.getUrl());	
		} finally {
			db.close();
		}
		// A missing entry, or one whose HTML is null or empty, counts as not cached and is fetched
		// again.
		if (book == null || book.getHtml() == null || "".equals(book.getHtml())) {
             //parse & save
			HttpParams httpParameters = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParameters, REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT);
			HttpConnectionParams.setSoTimeout(httpParameters, REST_REQUEST_SOCKET_TIMEOUT_DEFAULT);

			HttpClient client = new DefaultHttpClient(httpParameters);

			String req = bookLink.getUrl();
			HttpGet get = new HttpGet(req);
			
			try {
				Log.i("Epub", "executing request: " + req);
				HttpResponse response = client.execute(get);
				Log.d("Epub","status: " + response.getStatusLine().toString());
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();

					InputStream instream = entity.getContent();

					EpubReader epubReader = new EpubReader();
					Book epubBook = epubReader.readEpub(instream);
					
					Resource content = epubBook.getContents().get(2);
        			String html = new String(content.getData());
        			// Only a 200 reply fills in the HTML; the link object passed in is what gets
        			// saved and returned.
        			bookLink.setHtml(html);
				}
				db = new DbBookCache(cntx).getWritableDatabase();
				try {
					// Saving runs after the status check, so a reply other than 200 still stores
					// the link, without new HTML.
					bookLink.save(db);
				} finally {
					db.close();
				}
			} catch (Exception ex) {
				
			} finally {		
				// When HttpClient instance is no longer needed,
				// shut down the connection manager to ensure
				// immediate deallocation of all system resources
				client.getConnectionManager().shutdown();
			}
		    Log.d("Epub","Background task finished");
		    return bookLink;
		} else {
			db = new DbBookCache(cntx).getReadableDatabase();
			try {
				book.updateSavedOn(db);
			} finally {
				db.close();
			}
			return book;
		}
	 }
	
	@Override
	protected void handleSuccess(EpubBook result) {
	}

	@Override
	protected void handleError(EpubBook result) {
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.loading_book;
	}
}
