/*
 * Shows a book fetched by GetBook as HTML in a WebView and keeps its reading position. onCreate
 * starts the task, and asyncTaskCompleted stores the book, sets the title and loads its HTML. When
 * the page reports full progress, the saved scroll offset is restored after a short delay. onPause
 * records the current offset on the book and writes it to the database through DbBookCache.
 */
package net.welnebex.android.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.markupartist.android.widget.ActionBar;

import database_helpers.DbBookCache;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.EpubBook;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetBook;
import net.welnebex.android.service.WelneBexAsyncTask;

public class EpubViewer extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<EpubBook> {

	private EpubBook curBook = null;
	private ActionBar epubActionbar;
	private WebView epubView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.epub_viewer);

		// The task is started with the current user, and this activity receives its result.
		GetBook getBook = new GetBook(this, this);
		User user = WelneBex.UM.getCurrentUser();
		getBook.execute(user);
		getBook.setIsActive(true);

		epubActionbar = (ActionBar) findViewById(R.id.epubViewerActionbar);
		epubView = (WebView) findViewById(R.id.epubView);
		epubView.setWebChromeClient(new CustomWebChromeClient());

		this.setHomeAction(epubActionbar);

		super.onCreate(savedInstanceState);
	}

	private class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {

			super.onProgressChanged(view, progress);

			// Only full progress triggers the restore. The 100 ms delay gives the page time to lay
			// out before scrolling.
			if (progress == 100) {
				// Restore the saved scroll position once the page has loaded
				view.postDelayed(new Runnable() {

					@Override
					public void run() {
						epubView.scrollTo(0, curBook.getScrollY());
					}

				}, 100);
			}

		}
	}

	@Override
	protected void onPause() {

		// curBook stays null until the book has loaded, and until then there is no position to
		// save.
		if (curBook != null) {


			curBook.setScrollY(epubView.getScrollY());
				
				DbBookCache bkCache = new DbBookCache(this);
				SQLiteDatabase db = bkCache.getWritableDatabase();
			
				// finally closes the database even if updateScrolly throws.
				try {
					curBook.updateScrolly(db);
				} finally {
					db.close();
				}	
		}

		super.onPause();
	}

	@Override
	public void asyncTaskCompleted(Object sender, EpubBook result,
			boolean isCancelled) {

		// A cancelled result loads nothing and leaves curBook null, so onPause saves nothing.
		if (!isCancelled) {
			curBook = result;
			epubActionbar.setTitle(result.getTitle());
			// With no base URL the HTML is taken as it is, not as a data address that '%' or '#'
			// would cut short.
			epubView.loadDataWithBaseURL(null, result.getHtml(), "text/html", "UTF-8", null);
		}

	}

}
