/*
 * Fetches bitmaps on the shared AsyncTask thread pool and reports each result to one listener
 * through a main-looper Handler. Each url is downloaded at most once at a time: startDownload
 * either answers from the finished-image map, adds the index to the url's pending list, or starts
 * a download. When the download ends, the posted runnable moves the bitmap into the image map and
 * hands the listener every index collected while it ran. The two maps have no locking; the posted
 * runnables touch them only on the main looper.
 */
package net.welnebex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads images in the background, once per url, and hands each to the listener on the main
 * thread together with every index that asked for it.
 */
public class ImageCache {

	public interface ImageDownloadCompletedListener {
		void imageDownloaded(String url, List<Long> indexes, Bitmap image);
	}

	private static final String TAG = "ImageCache";
	private final ImageDownloadCompletedListener listener;
	private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	/**
	 * Url to the indexes waiting for its download. A key here means a download is in flight.
	 */
	private final HashMap<String, List<Long>> pending = new HashMap<String, List<Long>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageCache(ImageDownloadCompletedListener listener) {
		this.listener = listener;
	}

	public void startDownload(final String url, long index) {
		// Even on a hit, the image is delivered through the handler, so the listener is always
		// called later on the main thread and never inside this call.
		if (images.containsKey(url)) {
			List<Long> indexes = new ArrayList<Long>();
			indexes.add(index);
			deliver(url, indexes, images.get(url));
			return;
		}
		// A second request for a url that is still downloading only adds its index. For example,
		// indexes 3 and 7 asking for the same url give one download and one callback with [3, 7].
		if (pending.containsKey(url)) {
			pending.get(url).add(index);
			return;
		}
		List<Long> indexes = new ArrayList<Long>();
		indexes.add(index);
		pending.put(url, indexes);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap image = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						image = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// A failed download or an undecodable stream leaves image null.
					Log.e(TAG, "Download of " + url + " failed: " + e);
				}
				final Bitmap downloaded = image;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Removing the entry ends the in-flight state even on failure, so a later
						// request for the url starts a new download. If cancelDownloads cleared
						// the entry meanwhile, waiting is null and the bitmap is neither cached
						// nor delivered.
						List<Long> waiting = pending.remove(url);
						if (downloaded != null && waiting != null) {
							images.put(url, downloaded);
							listener.imageDownloaded(url, waiting, downloaded);
						}
					}
				});
			}
		});
	}

	private void deliver(final String url, final List<Long> indexes, final Bitmap image) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.imageDownloaded(url, indexes, image);
			}
		});
	}

	/** Drops the results of the downloads still on their way. */
	public void cancelDownloads() {
		// Downloads already running still finish, but their result finds no pending entry and is
		// discarded.
		pending.clear();
	}
}
