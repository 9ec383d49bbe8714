/*
 * Keeps the row items and a map from image URL to downloaded bitmap. Subclasses read images with
 * getImageForUrl and ask for a missing one with downloadImageForListItem, which passes the URL and
 * row position to an ImageCache. When the cache calls imageDownloaded, the bitmap is stored under
 * its URL and the whole list is redrawn, so the row finds its image on the next draw. After
 * cleanupImageCache, no further downloads start.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.ImageCache;

/**
 * A list of items whose rows may show images from the web: a row without its image asks for it
 * with downloadImageForListItem, and the list is redrawn once it arrives.
 */
public abstract class ListViewBaseAdapter<T> extends BaseAdapter implements ImageCache.ImageDownloadCompletedListener {

	/**
	 * Slots for up to four text views and two image views of one row; subclasses fill them.
	 */
	public static class ViewHolder {
		public TextView text, text2, text3, text4;
		public ImageView image, image2;
	}

	protected LayoutInflater inflater;
	private List<T> items = new ArrayList<T>();
	/**
	 * Filled only by imageDownloaded and emptied by cleanupImageCache.
	 */
	private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	/**
	 * Reports back to this adapter; set to null by cleanupImageCache.
	 */
	private ImageCache imageCache = new ImageCache(this);

	public ListViewBaseAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id changes whenever setItems reorders the list.
		return position;
	}

	public Bitmap getImageForUrl(String url) {
		return images.get(url);
	}

	public void downloadImageForListItem(String url, int position) {
		// Null or empty URLs are skipped, and so is every request once the cache has been dropped.
		if (imageCache != null && url != null && url.length() > 0) {
			imageCache.startDownload(url, position);
		}
	}

	@Override
	public void imageDownloaded(String url, List<Long> indexes, Bitmap image) {
		// indexes is not used: the whole list is redrawn, not just the rows that asked.
		images.put(url, image);
		notifyDataSetChanged();
	}

	public void cleanupImageCache() {
		if (imageCache != null) {
			imageCache.cancelDownloads();
			imageCache = null;
		}
		images.clear();
	}
}
