/*
 * Static helpers: a null-or-empty string test, an MD5 hex digest, hiding the soft keyboard for a
 * view, and sizing a ListView to the total height of its rows.
 */
package net.welnebex.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Utils {

	public static boolean stringIsNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The MD5 of the string's UTF-8 bytes as 32 lower-case hex digits. */
	public static String getMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// The signum 1 makes the BigInteger non-negative, and %032x pads with leading zeros,
			// so a digest starting with byte 0x0a still gives 32 digits beginning with "0a".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// MD5 and UTF-8 are always available on the platform, so this is thrown only in
			// unexpected cases.
			throw new IllegalStateException(e);
		}
	}

	public static void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Makes a list inside a scroll view as tall as all its rows, so that only the outer view
	 * scrolls.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// Each row is measured against the list's current width, so this needs the list to be laid
		// out already; a width of 0 squeezes the rows.
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers lie only between rows: three rows of 40px with a 2px divider give 120 + 2 * 2 =
		// 124. Math.max keeps an empty adapter at 0.
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
