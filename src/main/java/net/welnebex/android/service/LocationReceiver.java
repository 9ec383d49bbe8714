/*
 * Feeds location fixes from each enabled provider to one participant, with at most one receiver
 * running at a time: the static current is replaced on each start and cleared on stop. Updates
 * arrive on the main looper, so the participant and the dialog are used on the main thread.
 */
package net.welnebex.android.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import kankan.wheel.R;

/**
 * Passes the device's location fixes to one participant until stopService. With showProgress a
 * dialog waits for the first fix; cancelling it stops the updates and tells the participant.
 */
public class LocationReceiver implements LocationListener {

	private static final String TAG = "LocationReceiver";
	private static LocationReceiver current;

	private final LocationManager locationManager;
	private final ILocationParticipant participant;
	private ProgressDialog progressDialog;
	private boolean firstFix = true;

	private LocationReceiver(Context context, ILocationParticipant participant) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.participant = participant;
	}

	public static void startService(Context context, ILocationParticipant participant, boolean showProgress) {
		// Ends any earlier receiver first, so its updates and its dialog do not outlive the new
		// one.
		stopService();
		final LocationReceiver receiver = new LocationReceiver(context, participant);
		current = receiver;
		try {
			for (String provider : receiver.locationManager.getProviders(true)) {
				// A minimum time and distance of 0 ask for every fix each provider produces; with
				// no enabled provider nothing is registered, and a shown dialog waits until it is
				// cancelled.
				receiver.locationManager.requestLocationUpdates(provider, 0, 0, receiver, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.e(TAG, "No location permission: " + e);
		}
		if (showProgress) {
			receiver.progressDialog = ProgressDialog.show(context, null, context.getString(R.string.progress_location), true,
					true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// A later startService may have replaced this receiver, and stopping
							// then would end the newer one, so only the current receiver is
							// stopped.
							if (current == receiver) {
								stopService();
							}
							receiver.participant.onFirstFixCancelled();
						}
					});
		}
	}

	public static void stopService() {
		if (current != null) {
			current.locationManager.removeUpdates(current);
			current.dismissProgress();
			current = null;
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Read before clearing, so only the first fix after start is reported with firstFix true.
		boolean first = firstFix;
		firstFix = false;
		dismissProgress();
		participant.onLocationUpdate(location, first);
	}
}
