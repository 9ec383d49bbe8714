/*
 * Runs the app's scheduled work through Robolectric against the panel service. The boot broadcast
 * arms a location alert fetch. The alerts it fetches are kept in preferences and lead Home to the
 * surveys near a simulated location. The net usage alarm sends traffic counters to the service,
 * and it stops once the member opts out. Each test first signs a member in through
 * PanelTestSupport.
 */
package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import net.welnebex.android.PanelTestSupport;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.service.SubmitNetUsageAlram;
import net.welnebex.android.ui.Home;
import net.welnebex.android.ui.WelneBexActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

import kankan.wheel.R;

/** The jobs that run by themselves: the location alerts, the boot receiver and the net usage alarm. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends PanelTestSupport {

	/**
	 * The shadow of the application's alarm manager, used to read and fire what the code
	 * scheduled.
	 */
	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void locationAlertsAreFetchedKeptAndLeadToTheSurveysNearby() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		signIn(ANA, ANA_PASSWORD);
		SharedPreferences started = app.getSharedPreferences("PREF_NAME_STARTED_LOCATION_SURVEYS", 0);
		// Surveys 7 and 99 are marked as started before the fetch; afterwards 7 is still marked
		// and 99 is removed.
		started.edit().putBoolean("locationAlert_7", true).putBoolean("locationAlert_99", true).commit();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot broadcast only schedules an alarm. await polls until it exists, and then that
		// alarm's saved intent is run directly as GetLocationAlertService.
		await(() -> !alarms().getScheduledAlarms().isEmpty());
		Intent fetch = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildIntentService(GetLocationAlertService.class, fetch).handleIntent();

		assertTrue(started.getBoolean("locationAlert_7", false));
		assertFalse(started.contains("locationAlert_99"));
		// After the fetch, the alerts kept in preferences hold a single alert, id 8.
		JSONArray saved = new JSONArray(app.getSharedPreferences("PREF_NAME_LOCATION_ALERTS", 0).getString("alerts", null));
		assertEquals(1, saved.length());
		assertEquals(8, saved.getJSONObject(0).getInt("id"));

		// FLAG_NO_CREATE only looks up the PendingIntent for Home that the fetch registered, so
		// its saved intent is the one an entered alert would open.
		PendingIntent alert = PendingIntent.getActivity(app, 0, new Intent(app, Home.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
		Intent entered = shadowOf(alert).getSavedIntent();
		// Opening Home from that intent marks alert 8 as started.
		Home home = Robolectric.buildActivity(Home.class, entered).setup().get();
		assertTrue(started.getBoolean("locationAlert_8", false));
		// A location fix near the alert; Home then loads the surveys nearby, and the list settles
		// at two, with survey 101 first.
		Location spot = new Location(LocationManager.GPS_PROVIDER);
		spot.setLatitude(41.0003);
		spot.setLongitude(-74.0);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(spot);
		ListView list = home.findViewById(R.id.ListView01);
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals(101, ((Survey) list.getAdapter().getItem(0)).getSurveyID());
	}

	@Test
	public void bootReArmsTheAlarmOnlyForAHyperlocalLicense() throws Exception {
		// This member signs in without a hyperlocal license, so the boot receiver schedules no
		// alarm.
		signIn("ben@campusu.example", "maple");
		new WelneBexBootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void netUsageAlarmSendsUsageForAnOptedInMember() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		User ana = signIn(ANA, ANA_PASSWORD);
		// Opting in, together with the license's bandwidth metering, makes enableDataCollection
		// arm an alarm aimed at SubmitNetUsageAlram.
		ana.setAllowNetMetering(true);
		WelneBexActivity.enableDataCollection(app);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(SubmitNetUsageAlram.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Fixed counters: 5000 bytes received and 700 sent are exactly what the service then
		// stores as netUsage.
		ShadowTrafficStats.setTotalRxBytes(5000);
		ShadowTrafficStats.setTotalTxBytes(700);
		// Firing the alarm starts SubmitHyperProfileService with mode 16; the service is then run
		// directly so its request completes within the test.
		alarm.operation.send();
		await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent submit = shadowOf(app).getNextStartedService();
		assertEquals(16, submit.getIntExtra("SubmitHyperProfileService_EXTRA_SUBMIT_ENUM", 0));
		Robolectric.buildIntentService(SubmitHyperProfileService.class, submit).handleIntent();
		assertEquals("[{\"bytesReceived\":5000,\"bytesSent\":700}]", memberState(ANA_ID).getJSONArray("netUsage").toString());

		// After opting out, the next firing cancels the alarm while the member stays signed in.
		ana.setAllowNetMetering(false);
		alarm.operation.send();
		// Idling the main looper lets the alarm's broadcast be handled before the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(alarms().peekNextScheduledAlarm());
		assertNotNull(WelneBex.UM.getCurrentUser());
	}
}
