/*
 * On each alarm broadcast, starts the submit service with the net-usage extra when the current
 * user may be metered, and otherwise cancels the net-usage alarm through NetCounterModel.
 */
package net.welnebex.android.netcounter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.service.SubmitHyperProfileService;

public class SubmitNetUsageAlram extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		User user = WelneBex.UM.getCurrentUser();
		// All three checks must hold; a missing user or either flag being off takes the cancel
		// branch.
		if (user != null && user.isAllowNetMetering()
				&& user.getLicense().isBandwidthMetering()) {
			Intent svc = new Intent(context, SubmitHyperProfileService.class);
			svc.putExtra(
					SubmitHyperProfileService.EXTRA_SUBMIT_ENUM,
					SubmitHyperProfileService.SUBMIT_NET_USAGE);
			context.startService(svc);
		} else {
			NetCounterModel.cancleNetUsageAlram(context);
		}
	}

}
