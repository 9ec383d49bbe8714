package net.welnebex;

import android.content.Context;

import kankan.wheel.R;

/**
 * Finds a brand's resource: the field of the given R class named "name_suffix", where the suffix
 * is the string app_suffix of this build. For example "logo" gives R.drawable.logo_campusu.
 */
public class ResourceFinder {

	public static int getResourceId(Context context, Class<?> rClass, String name) {
		String fieldName = name + "_" + context.getString(R.string.app_suffix);
		try {
			return rClass.getField(fieldName).getInt(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("No resource " + fieldName + " in " + rClass.getName(), e);
		}
	}
}
