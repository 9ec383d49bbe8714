/*
 * Tests of the entry flow: Login's validation and its hand-off to Home, Home's survey list,
 * options menu and row taps, and the Forums topic list with its reload-on-resume flag.
 * typeAndSignIn fills and submits the form as a member would. openHome waits for five surveys and
 * then drains the activity starts Home makes while opening, so later getNextStartedActivity calls
 * see only what the test itself triggers. The login-form tests begin signed out. The others sign
 * in through the shared support first.
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import kankan.wheel.R;

import net.welnebex.android.PanelTestSupport;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.model.Survey;
import net.welnebex.android.service.GetLocationAlertService;
import net.welnebex.android.ui.forum.ForumComments;
import net.welnebex.android.ui.invite.InviteContacts;
import net.welnebex.android.ui.invite.InviteTextual;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The start: sign-in, the survey list with its menu, and Forums. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends PanelTestSupport {

	/**
	 * Each call builds a fresh Login. The click runs the form's validation and, when it passes,
	 * starts the sign-in.
	 */
	private static Login typeAndSignIn(String email, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		return login;
	}

	private static Home openHome() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ListView list = home.findViewById(R.id.ListView01);
		// Home is expected to list five surveys for this member.
		await(() -> list.getAdapter().getCount() == 5);
		// getNextStartedActivity removes one recorded intent per call, so the empty body just
		// drains the queue until null.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the permission request Home makes as it opens
		}
		return home;
	}

	private static boolean logoShown(ListView list, int row) {
		// A logo counts as shown only when the icon holds a BitmapDrawable whose bitmap is not
		// null.
		ImageView icon = list.getChildAt(row).findViewById(R.id.surveyIcon);
		return icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
	}

	/** Also the README's run: prints what the survey list shows and saves a screenshot of it. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signInShowsTheMembersSurveys() throws Exception {
		Login login = typeAndSignIn(ANA, ANA_PASSWORD);
		await(() -> login.isFinishing());
		// A finished Login hands over the intent for Home. That intent is reused below to build
		// Home as the app would.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertEquals(ANA_ID, WelneBex.UM.getCurrentUser().getPanelMemberID());

		Home home = Robolectric.buildActivity(Home.class, next).setup().get();
		ListView list = home.findViewById(R.id.ListView01);
		// The wait covers all five rows being laid out and the logos of the first and last rows
		// being loaded.
		await(() -> list.getChildCount() == 5 && logoShown(list, 0) && logoShown(list, 4));
		assertEquals("Campus life", ((Survey) list.getAdapter().getItem(0)).getTitle());
		String points = ((TextView) home.findViewById(R.id.pointTotal)).getText().toString();
		assertEquals("120 points", points);
		System.out.println("Survey list of " + ANA + " (" + points + "):");
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.surveyHeader)).getText() + " - "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.surveySubtitle)).getText());
		}
		// The main looper is idled for 100 ms so queued layout and image work runs before the
		// screen is drawn. The test's native graphics mode is what makes the drawing produce real
		// pixels.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		View screen = home.getWindow().getDecorView();
		// The bitmap matches the decor view's size. A view with zero width or height would make
		// createBitmap throw IllegalArgumentException.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target directory must already
		// exist, otherwise FileNotFoundException is thrown.
		try (FileOutputStream out = new FileOutputStream("target/survey-list.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// The next scheduled alarm's PendingIntent is unwrapped to its saved intent. Sign-in plus
		// opening Home are expected to schedule the location-alert service.
		Intent fetch = shadowOf(shadowOf(home.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(GetLocationAlertService.class.getName(), fetch.getComponent().getClassName());
	}

	@Test
	public void signInRefusesAnEmptyFieldAndShowsTheServicesError() throws Exception {
		// An empty email is caught by validation on the device, before any request is sent.
		Login login = typeAndSignIn("", ANA_PASSWORD);
		assertEquals(login.getString(R.string.register_validEmail), ShadowToast.getTextOfLatestToast());
		// A wrong password leaves the screen open and no current user. The service's error text
		// arrives later as a toast.
		Login wrong = typeAndSignIn(ANA, "tulip");
		await(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(wrong.isFinishing());
		assertNull(WelneBex.UM.getCurrentUser());
	}

	@Test
	public void aSavedMemberGoesStraightToTheSurveys() throws Exception {
		// With a member already signed in, Login finishes at once and starts Home without showing
		// the form.
		signIn(ANA, ANA_PASSWORD);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(login.isFinishing());
		assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuEntriesOpenTheirScreens() throws Exception {
		signIn(ANA, ANA_PASSWORD);
		Home home = openHome();
		// These two arrays run in parallel: the i-th menu string id must open the i-th screen, so
		// both must stay the same length and order.
		int[] items = { R.string.forums, R.string.rewards, R.string.book, R.string.invite_fromContacts_btn,
				R.string.invite_textualLst_btn, R.string.preferences, R.string.idea_scale };
		Class<?>[] screens = { Forums.class, Badges.class, EpubViewer.class, InviteContacts.class, InviteTextual.class,
				DataCollectOptIn.class, WebViewActivity.class };
		Intent opened = null;
		for (int i = 0; i < items.length; i++) {
			home.onOptionsItemSelected(new RoboMenuItem(items[i]));
			opened = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
		}
		// The last entry, the ideas web page, carries the sentinel url that WebViewActivity
		// replaces.
		assertEquals("GET_IDEASCALE_URL_FROM_USER", opened.getStringExtra("url"));

		// The profile entry first loads the profiles in the background, so the test waits until
		// something has been started.
		home.onOptionsItemSelected(new RoboMenuItem(R.string.profile));
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(EditProfile.class.getName(), profile.getComponent().getClassName());
		// The intent carries only a key, and the list stored under that key is expected to hold
		// nine profiles.
		assertEquals(9, ((java.util.List<?>) WelneBex.getIntentParameter(profile.getStringExtra("profiles"))).size());
	}

	@Test
	public void aTappedSurveyOpensTakeSurveyOrItsWebPage() throws Exception {
		signIn(ANA, ANA_PASSWORD);
		Home home = openHome();
		ListView list = home.findViewById(R.id.ListView01);
		// Positions 0, 1 and 4 select three different survey kinds. No row view is needed, so null
		// is passed.
		list.performItemClick(null, 0, 0);
		Intent take = shadowOf(home).getNextStartedActivity();
		assertEquals(TakeSurvey.class.getName(), take.getComponent().getClassName());
		// The very same Survey object is expected to come back through the parameter store, not a
		// copy.
		assertSame(list.getAdapter().getItem(0), WelneBex.getIntentParameter(take.getStringExtra("survey")));

		// A survey with a web address opens WebViewActivity on that address instead of TakeSurvey.
		list.performItemClick(null, 1, 1);
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://rest.panelservice.example/files/library-survey.html", web.getStringExtra("url"));

		// The fifth survey is expected to open nothing.
		list.performItemClick(null, 4, 4);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void forumsListsTopicsOpensOneAndReloadsAfterAPost() throws Exception {
		signIn(ANA, ANA_PASSWORD);
		org.robolectric.android.controller.ActivityController<Forums> controller = Robolectric.buildActivity(Forums.class).setup();
		Forums forums = controller.get();
		ListView list = forums.findViewById(R.id.ListView01);
		await(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 1);
		Intent opened = shadowOf(forums).getNextStartedActivity();
		assertEquals(ForumComments.class.getName(), opened.getComponent().getClassName());
		// The topic travels as a Serializable extra, so the title is read from that extra's copy.
		assertEquals("Quiet rooms", ((ForumTopic) opened.getSerializableExtra(ForumComments.EXTRA_TOPIC)).getTitle());

		// The flag is set while the screen is paused. Resuming must clear it and reload, which
		// replaces the first item with a new object.
		controller.pause();
		Forums.needRefresh = true;
		Object shown = list.getAdapter().getItem(0);
		controller.resume();
		assertFalse(Forums.needRefresh);
		await(() -> list.getAdapter().getItem(0) != shown);
	}
}
