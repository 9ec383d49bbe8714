/*
 * Robolectric tests that open the app's secondary screens with the intent each caller sends:
 * badges, the data-collection opt-in, the profile editor, the book viewer, the web view, forum
 * comments and both invite screens. Each test drives the widgets as a member would and checks what
 * the screen shows and what memberState later returns for the member. The @Before step signs a
 * member in, so every test starts with a current user. tapAction and firstMenuItem stand in for
 * the action-bar button and the options menu, and the survey tests reuse them. The screens load
 * their data in the background, so each test waits for a condition with await before it asserts.
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import database_helpers.DbBookCache;

import java.util.List;

import kankan.wheel.R;
import kankan.wheel.widget.WheelView;

import net.welnebex.android.PanelTestSupport;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.EpubBook;
import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetProfilesTask;
import net.welnebex.android.service.GetTopicsTask;
import net.welnebex.android.ui.forum.ForumComments;
import net.welnebex.android.ui.invite.InviteContacts;
import net.welnebex.android.ui.invite.InviteTextual;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first commit's screens, each opened with the intent its caller sends and driven as a member would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends PanelTestSupport {

	/**
	 * The member signed in before each test. The opt-in test changes a flag on it directly before
	 * the screen reads it.
	 */
	private User ana;

	@Before
	public void signInAna() throws Exception {
		ana = signIn(ANA, ANA_PASSWORD);
	}

	/** Taps the action bar's last button (the screen's own action). */
	static void tapAction(ActionBar actionBar) {
		// The screen's own action is taken to be the last child of the ActionBar. On an empty bar,
		// getChildAt(-1) returns null and the click throws a NullPointerException.
		actionBar.getChildAt(actionBar.getChildCount() - 1).performClick();
	}

	/** The first item of the screen's options menu. */
	static MenuItem firstMenuItem(android.app.Activity activity) {
		// A RoboMenu is a real Menu that onCreateOptionsMenu can fill. Item 0 is returned, so the
		// order in which the screen adds its items decides which action a test fires.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.getItem(0);
	}

	/**
	 * The cast is unchecked: the id must name a TextView under parent. A view of another type
	 * throws ClassCastException, and a missing id gives null.
	 */
	static TextView text(View parent, int id) {
		return (TextView) parent.findViewById(id);
	}

	@Test
	public void badgesShowWithImagesAndRefreshReloads() throws Exception {
		// setup() runs create, start and resume, so the badge load has already been started when
		// this returns.
		Badges badges = Robolectric.buildActivity(Badges.class).setup().get();
		ListView list = badges.findViewById(R.id.ListView01);
		// Two badges are expected once the background load has filled the list.
		await(() -> list.getAdapter().getCount() == 2);
		// The latest dialog is the progress dialog shown during the load, and it is expected to be
		// dismissed once the rows exist.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Night owl", text(row, R.id.badgeHeader).getText().toString());
		// Icons arrive after the row text, so each check builds a fresh row view until its
		// ImageView holds a drawable.
		await(() -> ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.badgeIcon)).getDrawable() != null);

		// The current adapter object is kept for the comparison below. A refresh must install a
		// different adapter, and the identity check tells it apart from the first one even though
		// both hold two badges.
		Object shown = list.getAdapter();
		badges.onOptionsItemSelected(firstMenuItem(badges));
		await(() -> list.getAdapter() != shown && list.getAdapter().getCount() == 2);
	}

	@Test
	public void dataCollectOptInSavesChoicesAndArmsMetering() throws Exception {
		// With app metering allowed, the first row is expected to open checked and the second
		// unchecked.
		ana.setAllowAppMetering(true);
		DataCollectOptIn optIn = Robolectric.buildActivity(DataCollectOptIn.class).setup().get();
		ListView list = optIn.findViewById(R.id.optinListView);
		assertEquals(2, list.getCount());
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));
		// Both choices are flipped before saving, so the saved user must show net metering on and
		// app metering off.
		list.setItemChecked(0, false);
		list.setItemChecked(1, true);
		tapAction(optIn.findViewById(R.id.optinActionbar));

		assertTrue(optIn.isFinishing());
		User saved = User.loadForContext(optIn);
		assertTrue(saved.isAllowNetMetering());
		assertFalse(saved.isAllowAppMetering());
		// Saving with net metering allowed is expected to schedule exactly one alarm.
		assertEquals(1, shadowOf(optIn.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());

		// A second member opens the same screen and is expected to see an empty list.
		signIn("ben@campusu.example", "maple");
		optIn = Robolectric.buildActivity(DataCollectOptIn.class).setup().get();
		assertEquals(0, ((ListView) optIn.findViewById(R.id.optinListView)).getCount());
	}

	@Test
	public void editProfileWalksEveryEditorAndSubmits() throws Exception {
		// Profiles are fetched with the app's own task and stored under the key "profiles". The
		// intent carries only that key, as the caller does.
		Outcome<List<Profile>> loaded = new Outcome<List<Profile>>();
		new GetProfilesTask(WelneBex.getContext(), loaded).execute(ana);
		WelneBex.setIntentParameter("profiles", loaded.await());
		EditProfile edit = Robolectric.buildActivity(EditProfile.class,
				new Intent(WelneBex.getContext(), EditProfile.class).putExtra("profiles", "profiles")).setup().get();
		ActionBar actionBar = edit.findViewById(R.id.actionbar);
		ViewGroup container = edit.findViewById(R.id.editContainer);

		((EditText) container.findViewById(R.id.editContent)).setText("Anabel");
		// Each tap saves the shown editor and moves to the next one. The editors run in the order
		// of the saved profile array checked at the end.
		tapAction(actionBar);
		((DatePicker) container.findViewById(R.id.datePicker)).updateDate(2000, 0, 2);
		tapAction(actionBar);
		WheelView wheel = container.findViewById(R.id.wheelView);
		// The wheel opens on item 2, taken from the member's saved answer.
		assertEquals(2, wheel.getCurrentItem());
		// Clicking visible child 3 changes the choice, which is expected to save as "Third" with
		// answer id 33.
		wheel.getChildAt(3).performClick();
		// The second tap leaves the fourth profile as loaded, so index 3 is not asserted below.
		tapAction(actionBar);
		tapAction(actionBar);
		((EditText) container.findViewById(R.id.mlcommentEdit)).setText("I like ferns.");
		tapAction(actionBar);
		ListView sports = container.findViewById(R.id.mprofileListView);
		// Item 1 comes pre-checked from the saved answers. Checking item 0 as well gives answer
		// ids [61,62].
		assertTrue(sports.isItemChecked(1));
		assertEquals("Soccer", ((TextView) sports.getAdapter().getView(0, null, sports)).getText().toString());
		sports.setItemChecked(0, true);
		// Two taps: the second passes over the seventh profile unchanged, so index 6 is not
		// asserted.
		tapAction(actionBar);
		tapAction(actionBar);
		EditText hours = container.findViewById(R.id.editContent);
		// The hours editor is expected to accept numbers only.
		assertEquals(InputType.TYPE_CLASS_NUMBER, hours.getInputType());
		hours.setText("20");
		tapAction(actionBar);
		// The ninth profile has a type with no editor, so the screen shows notSupportedText.
		assertNotNull(container.findViewById(R.id.notSupportedText));
		// Back returns to the hours editor and must keep the value typed before.
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("20", ((EditText) container.findViewById(R.id.editContent)).getText().toString());
		// The first tap passes the unsupported profile again and the second submits. Finishing
		// waits for the post to complete.
		tapAction(actionBar);
		tapAction(actionBar);
		await(() -> edit.isFinishing());

		// Saved profiles are read back by array position, matching the order in which the editors
		// were shown.
		JSONArray held = memberState(ANA_ID).getJSONArray("profile");
		assertEquals("Anabel", held.getJSONObject(0).getString("value"));
		assertEquals("2000-01-02", held.getJSONObject(1).getString("value"));
		assertEquals("Third", held.getJSONObject(2).getString("value"));
		assertEquals(33, held.getJSONObject(2).getJSONObject("response").getJSONArray("answerIds").getInt(0));
		assertEquals("I like ferns.", held.getJSONObject(4).getString("value"));
		assertEquals("[61,62]", held.getJSONObject(5).getJSONObject("response").getJSONArray("answerIds").toString());
		assertEquals("20", held.getJSONObject(7).getString("value"));
	}

	@Test
	public void epubViewerShowsTheBookAndKeepsTheScrollPosition() throws Exception {
		ActivityController<EpubViewer> controller = Robolectric.buildActivity(EpubViewer.class).setup();
		WebView page = controller.get().findViewById(R.id.epubView);
		// Loaded as HTML with no base URL: as a data address, a '%' or '#' in the book would cut it short.
		await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Each survey you complete earns points."));
		// The position is saved on pause, keyed by the book's URL in the book cache.
		page.scrollTo(0, 250);
		controller.pause();

		// The same cache database the viewer writes is read here. It is closed afterwards so the
		// handle isn't left open for later tests.
		SQLiteDatabase db = new DbBookCache(WelneBex.getContext()).getReadableDatabase();
		assertEquals(250, EpubBook.getBook(db, "http://rest.panelservice.example/files/book.epub").getScrollY());
		db.close();
	}

	@Test
	public void webViewLoadsTheUrlOrTheMembersIdeasPage() throws Exception {
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(WelneBex.getContext(), WebViewActivity.class).putExtra("url", "http://rest.panelservice.example/files/x.html")).setup().get();
		assertEquals("http://rest.panelservice.example/files/x.html", shadowOf((WebView) web.findViewById(R.id.wvTakeSurvey)).getLastLoadedUrl());
		// The sentinel url string must be replaced by the member's own token URL.
		web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(WelneBex.getContext(), WebViewActivity.class).putExtra("url", "GET_IDEASCALE_URL_FROM_USER")).setup().get();
		assertEquals(ana.getIdeaScaleTokenUrl(), shadowOf((WebView) web.findViewById(R.id.wvTakeSurvey)).getLastLoadedUrl());
	}

	@Test
	public void forumCommentsAddSendClearAndRefresh() throws Exception {
		// The first topic comes from the same task the forum list uses and is passed in the extra
		// the screen reads.
		Outcome<List<ForumTopic>> topics = new Outcome<List<ForumTopic>>();
		new GetTopicsTask(WelneBex.getContext(), topics).execute(ana);
		ForumComments forum = Robolectric.buildActivity(ForumComments.class, new Intent(WelneBex.getContext(), ForumComments.class)
				.putExtra(ForumComments.EXTRA_TOPIC, topics.await().get(0))).setup().get();
		ListView list = forum.findViewById(R.id.ListView01);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Cafeteria hours", text(forum.findViewById(R.id.topicHeader), R.id.topicStarter).getText().toString());

		// The add button reveals the compose panel.
		forum.findViewById(R.id.btn_add_comment).performClick();
		assertEquals(View.VISIBLE, forum.findViewById(R.id.commentNewLinLay).getVisibility());
		EditText input = forum.findViewById(R.id.commentEdit);
		// A comment of only spaces is expected to be refused with the validation toast, without
		// posting.
		input.setText("   ");
		forum.findViewById(R.id.commentSend).performClick();
		assertEquals(forum.getString(R.string.validation_enter_comment), ShadowToast.getTextOfLatestToast());

		input.setText("Seven would be great.");
		forum.findViewById(R.id.commentSend).performClick();
		// A successful post appends a row credited to the member. It also sets Forums.needRefresh,
		// so the topic list reloads when it resumes, and it empties the input.
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("Ana Lima", text(list.getAdapter().getView(1, null, list), R.id.topicStarter).getText().toString());
		assertTrue(Forums.needRefresh);
		assertEquals("", input.getText().toString());

		// Clear empties a draft and hides the panel again.
		input.setText("draft");
		forum.findViewById(R.id.btn_add_comment).performClick();
		forum.findViewById(R.id.commentClear).performClick();
		assertEquals("", input.getText().toString());
		assertEquals(View.GONE, forum.findViewById(R.id.commentNewLinLay).getVisibility());

		// A second member posts to topic 1 through the task directly, so the server holds a
		// comment this screen hasn't loaded. The lambda passes the task's callback on to the
		// Outcome.
		signIn("ben@campusu.example", "maple");
		Outcome<Object> posted = new Outcome<Object>();
		new net.welnebex.android.service.PostCommentTask(WelneBex.getContext(), (s, r, e) -> posted.asyncTaskCompleted(s, r, e))
				.execute(WelneBex.UM.getCurrentUser(), 1, "Agreed.");
		posted.await();
		// A menu refresh must pick up the third comment without wiping the half-written draft or
		// closing the compose panel.
		forum.findViewById(R.id.btn_add_comment).performClick();
		input.setText("Half a thought");
		forum.onOptionsItemSelected(firstMenuItem(forum));
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("Half a thought", input.getText().toString());
		assertEquals(View.VISIBLE, forum.findViewById(R.id.commentNewLinLay).getVisibility());
	}

	/** The device's contacts: one email row each. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Columns follow the caller's projection, so the rows assume three columns in id,
			// name, email order. A projection of another length makes addRow throw
			// IllegalArgumentException. Selection and sort are ignored, so every query returns the
			// same three rows.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { 1, "Kim Park", "kim@example.org" });
			cursor.addRow(new Object[] { 2, "Lee Chan", "lee@example.org" });
			cursor.addRow(new Object[] { 3, "Max Roy", "max@example.org" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void inviteContactsSendsTheTickedOnes() throws Exception {
		// Registering under the contacts authority makes ContactsContract URIs resolve to the stub
		// above.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		InviteContacts invite = Robolectric.buildActivity(InviteContacts.class).setup().get();
		ListView list = invite.findViewById(R.id.inviteContacts);
		assertEquals(3, list.getCount());
		// Inviting with nothing ticked shows the first error toast and sends nothing.
		invite.findViewById(R.id.inviteBtn).performClick();
		assertEquals(invite.getString(R.string.invite_fromContacts_subscreen_invite_err1), ShadowToast.getTextOfLatestToast());

		// Item clicks tick rows 0 and 2, as taps would. The invites are expected in list order and
		// skip the middle contact.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		invite.findViewById(R.id.inviteBtn).performClick();
		await(() -> invite.isFinishing());
		assertEquals("[\"kim@example.org\",\"max@example.org\"]", memberState(ANA_ID).getJSONArray("invites").toString());
	}

	@Test
	public void inviteTextualSendsEachLine() throws Exception {
		InviteTextual invite = Robolectric.buildActivity(InviteTextual.class).setup().get();
		invite.findViewById(R.id.inviteBtn).performClick();
		assertEquals(invite.getString(R.string.invite_textualLst_subscreen_invite_err1), ShadowToast.getTextOfLatestToast());

		((EditText) invite.findViewById(R.id.emailsInput)).setText("ola@example.org\npat@example.org");
		invite.findViewById(R.id.inviteBtn).performClick();
		await(() -> invite.isFinishing());
		JSONObject state = memberState(ANA_ID);
		assertEquals("[\"ola@example.org\",\"pat@example.org\"]", state.getJSONArray("invites").toString());
	}
}
