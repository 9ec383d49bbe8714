package net.welnebex.android.service;

import android.location.Location;

/**
 * Told by LocationReceiver of each location fix, or that the member stopped waiting for the first.
 */
public interface ILocationParticipant {

	void onFirstFixCancelled();

	void onLocationUpdate(Location location, boolean firstFix);
}
