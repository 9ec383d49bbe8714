/*
 * Geofenced survey alerts, kept as the raw JSON objects the service sent. saveLocationsAlerts
 * stores the list in shared preferences, and enableLocationAlert reads it back to register or
 * remove one proximity alert per entry, each opening Home with the alert's key.
 * setAlramForFetchingLocationAlert schedules or cancels an hourly start of
 * GetLocationAlertService. Because removal has to rebuild the same PendingIntents,
 * enableLocationAlert must run with false before a new list is saved over the old one.
 */
package net.welnebex.android.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.service.GetLocationAlertService;
import net.welnebex.android.ui.Home;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place where the member is offered surveys. Entering it raises a proximity alert that opens
 * the surveys near the member.
 */
public class LocationAlert {

	private static final String TAG = "LocationAlert";
	private static final String PREF_NAME_LOCATION_ALERTS = "PREF_NAME_LOCATION_ALERTS";
	/**
	 * The whole object is kept, so saving writes back exactly what the service sent, including
	 * fields this class never reads.
	 */
	private final JSONObject json;

	private LocationAlert(JSONObject json) {
		this.json = json;
	}

	/** Entries that are not objects are skipped. */
	public static List<LocationAlert> fromJsonArray(JSONArray array) {
		List<LocationAlert> alerts = new ArrayList<LocationAlert>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) alerts.add(new LocationAlert(json));
		}
		return alerts;
	}

	public String getUniqueKeyForAlert() {
		// For example, an id of 42 gives "locationAlert_42". A missing id gives "locationAlert_0"
		// for every such alert.
		return "locationAlert_" + json.optLong("id");
	}

	public static void saveLocationsAlerts(Context context, List<LocationAlert> alerts) {
		JSONArray array = new JSONArray();
		for (LocationAlert alert : alerts) {
			array.put(alert.json);
		}
		context.getSharedPreferences(PREF_NAME_LOCATION_ALERTS, Context.MODE_PRIVATE).edit()
				.putString("alerts", array.toString()).commit();
	}

	private static List<LocationAlert> loadLocationAlerts(Context context) {
		// With nothing saved, the "[]" default gives an empty list; unparseable text also gives an
		// empty list.
		String saved = context.getSharedPreferences(PREF_NAME_LOCATION_ALERTS, Context.MODE_PRIVATE).getString("alerts", "[]");
		try {
			return fromJsonArray(new JSONArray(saved));
		} catch (JSONException e) {
			return new ArrayList<LocationAlert>();
		}
	}

	/**
	 * Adds a proximity alert for each saved alert, or removes them. The alert opens Home with the
	 * alert's key.
	 */
	public static void enableLocationAlert(Context context, boolean enable) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<LocationAlert> alerts = loadLocationAlerts(context);
		for (int i = 0; i < alerts.size(); i++) {
			LocationAlert alert = alerts.get(i);
			Intent intent = new Intent(context, Home.class).putExtra(Home.EXTRA_LOCATION_ALERT, alert.getUniqueKeyForAlert())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Intent extras do not tell PendingIntents apart, so the loop index serves as the
			// request code to give each alert its own. FLAG_UPDATE_CURRENT puts this alert's key
			// into it. Removal matches only when the saved list has the same order as when the
			// alerts were added.
			PendingIntent pi = PendingIntent.getActivity(context, i, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			try {
				if (enable) {
					// An expiration of -1 keeps the alert until it is removed.
					lm.addProximityAlert(alert.json.optDouble("latitude"), alert.json.optDouble("longitude"),
							(float) alert.json.optDouble("radius"), -1, pi);
				} else {
					lm.removeProximityAlert(pi);
				}
			} catch (SecurityException e) {
				// The failure is only logged, and the loop goes on to the next alert.
				Log.e(TAG, "No location permission: " + e);
			}
		}
	}

	/** A repeating alarm that starts GetLocationAlertService, or its cancel. */
	public static void setAlramForFetchingLocationAlert(Context context, boolean enable) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same request code and intent give the same PendingIntent each call, so cancel
		// matches the alarm set earlier.
		PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, GetLocationAlertService.class),
				PendingIntent.FLAG_IMMUTABLE);
		if (enable) {
			// The first run is due at once, then about every hour. The timing is inexact and the
			// alarm can wake the device.
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
					AlarmManager.INTERVAL_HOUR, pi);
		} else {
			am.cancel(pi);
		}
	}
}
