/*
 * On any broadcast it receives, it re-arms the alarm that fetches location alerts, but only when
 * there is a current user whose license enables live hyper-local surveys.
 */
package net.welnebex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;

public class WelneBexBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context cntx, Intent intent) {
		User user = WelneBex.UM.getCurrentUser();
		// The checks short-circuit, so a missing user or license never reaches
		// isLiveHyperLocalSurveys.
		if (user != null && user.getLicense() != null && user.getLicense().isLiveHyperLocalSurveys())
		{
			LocationAlert.setAlramForFetchingLocationAlert(cntx, true);
		}
	}
}
