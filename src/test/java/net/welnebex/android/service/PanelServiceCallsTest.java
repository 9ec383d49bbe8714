/*
 * Runs each service task the app uses against the panel service and checks both what reaches the
 * listener and what the service holds afterwards, read back through memberState. Every test starts
 * with ANA signed in through LoginTask, and tasks receive that User. Outcome captures each
 * callback, and its await runs the main looper until the callback arrives. RestRequest is also
 * called directly to test how it reads the service envelope, error texts and a missing network.
 */
package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;

import database_helpers.DbBookCache;

import java.util.Arrays;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.PanelTestSupport;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Badge;
import net.welnebex.android.model.EpubBook;
import net.welnebex.android.model.ForumComment;
import net.welnebex.android.model.ForumDiscussion;
import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.model.GameLink;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.RSS;
import net.welnebex.android.model.Reward;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.model.WelneBexLicense;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each call the app makes to the panel and badge services, from a caller, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PanelServiceCallsTest extends PanelTestSupport {

	/**
	 * Signed in again before each test. JUnit runs the base class's startPanelService first, so
	 * each sign-in reaches a freshly reset service and tests may change this User freely.
	 */
	private User ana;

	@Before
	public void signInAna() throws Exception {
		ana = signIn(ANA, ANA_PASSWORD);
	}

	/**
	 * A POST to the rewards object path with only the member id as payload, so RestRequest can be
	 * tested without a task.
	 */
	private static RestRequest rewardsRequest(long panelMemberID) {
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setObjectPath("surveyanalytics.welnebex.rewards");
		request.setPayload("{\"panelMemberID\":" + panelMemberID + "}");
		return request;
	}

	@Test
	public void restRequestReadsTheServiceEnvelope() throws Exception {
		assertEquals(RestRequest.REST_REQUEST_SOCKET_TIMEOUT_DEFAULT, rewardsRequest(ANA_ID).getSocketTimeout());
		// Casting null to String[] selects the varargs overload of getData and passes no extra
		// arguments.
		RestResult ok = rewardsRequest(ANA_ID).getData((String[]) null);
		assertFalse(ok.hasError());
		assertEquals(200, ok.getStatus().getResponseCode());
		assertEquals(2, ok.getResponse().getJSONArray("rewards").length());

		// An unknown member id comes back as an error envelope, and its message becomes
		// getErrorText.
		RestResult error = rewardsRequest(4242).getData((String[]) null);
		assertTrue(error.hasError());
		assertEquals("Unknown member 4242", error.getErrorText());

		// getHttpData returns the raw response with its body unparsed.
		HttpResponse raw = rewardsRequest(ANA_ID).getHttpData();
		assertEquals(200, raw.getStatusLine().getStatusCode());
		assertTrue(EntityUtils.toString(raw.getEntity()).contains("Coffee voucher"));
	}

	@Test
	public void restRequestReportsNoNetworkAndAnUnreachableServer() throws Exception {
		RestRequest unreachable = rewardsRequest(ANA_ID);
		// A base URL on port 81, which the test expects to be unreachable, so the result carries
		// the app's unable-to-connect text.
		unreachable.setBaseUrl("http://rest.panelservice.example:81/a/api/");
		assertEquals(WelneBex.getContext().getString(R.string.error_unable_to_connect_to_server),
				unreachable.getData((String[]) null).getErrorText());

		ConnectivityManager connectivity = WelneBex.getContext().getSystemService(ConnectivityManager.class);
		// With no active network the result is status 501 with the network-unavailable text.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RestResult offline = rewardsRequest(ANA_ID).getData((String[]) null);
		assertEquals(501, offline.getStatus().getResponseCode());
		assertEquals(WelneBex.getContext().getString(R.string.error_network_notavailable), offline.getErrorText());
	}

	@Test
	public void aCancelledTaskTellsItsListenerOfAnError() throws Exception {
		Outcome<List<Reward>> rewards = new Outcome<List<Reward>>();
		GetRewardsTask task = new GetRewardsTask(WelneBex.getContext(), rewards);
		task.execute(ana);
		// Cancelling right after execute still reaches the listener, with hadError set and the
		// task status StateCancelled.
		task.cancelTask();
		rewards.await();
		assertTrue(rewards.hadError);
		assertEquals(WelneBexAsyncTaskStatus.StateCancelled, task.getTaskStatus());
	}

	@Test
	public void checkNoErrorsSavesMemberFieldsAndReportsErrors() throws Exception {
		// These fields are cleared so the asserts below show that a successful call saves what the
		// service sends: 120 points, the profile update flag, a license with bandwidth metering,
		// language 1 and the ideas URL.
		ana.setCurrentQPoint(0);
		ana.setIdeaScaleTokenUrl(null);
		ana.setLicense(null);
		Outcome<List<Reward>> rewards = new Outcome<List<Reward>>();
		new GetRewardsTask(WelneBex.getContext(), rewards).execute(ana);
		assertEquals(100, rewards.await().get(0).getPoints());
		// Reloaded from storage rather than taken from the in-memory ana, so this checks what was
		// saved.
		User saved = User.loadForContext(WelneBex.getContext());
		assertEquals(120, saved.getCurrentQPoint());
		assertTrue(saved.isNeedsProfileUpdate());
		assertTrue(saved.getLicense().isBandwidthMetering());
		assertEquals(1, saved.getDefaultLanguage().getLanguageId());
		assertEquals("http://rest.panelservice.example/files/ideas.html?member=1001", saved.getIdeaScaleTokenUrl());

		User stranger = new User();
		// A member id the service does not know: the task reports an error, gives an empty list
		// rather than null, and shows the service's message as a toast.
		stranger.fromJSON("{\"panelMemberID\":4242}", "");
		Outcome<List<Reward>> failed = new Outcome<List<Reward>>();
		new GetRewardsTask(WelneBex.getContext(), failed).execute(stranger);
		assertTrue(failed.await().isEmpty());
		assertTrue(failed.hadError);
		assertEquals("Unknown member 4242", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void surveysAvailableHistoryAndNearTheMember() throws Exception {
		Outcome<List<Survey>[]> all = new Outcome<List<Survey>[]>();
		// The result holds two lists: index 0 is the available surveys and index 1 the history.
		new GetSurveysTask(WelneBex.getContext(), all).execute(ana);
		assertEquals(4, all.await()[0].size());
		assertEquals("Orientation week", all.result[1].get(0).getTitle());
		assertTrue(all.result[1].get(0).isHistory());

		// With a location set and setLocalized(true), only surveys near that point come back: one,
		// id 105.
		Location library = new Location("gps");
		library.setLatitude(40.0005);
		library.setLongitude(-75.0);
		ana.setLocation(library);
		GetSurveysTask task = new GetSurveysTask(WelneBex.getContext(), all = new Outcome<List<Survey>[]>());
		task.setLocalized(true);
		task.execute(ana);
		assertEquals(1, all.await()[0].size());
		assertEquals(105, all.result[0].get(0).getSurveyID());
	}

	@Test
	public void profilesTopicsCommentsDiscussionsAndGames() throws Exception {
		Outcome<List<Profile>> profiles = new Outcome<List<Profile>>();
		new GetProfilesTask(WelneBex.getContext(), profiles).execute(ana);
		assertEquals(9, profiles.await().size());
		assertEquals(3, profiles.result.get(2).getAnswers().size());

		Outcome<List<ForumTopic>> topics = new Outcome<List<ForumTopic>>();
		new GetTopicsTask(WelneBex.getContext(), topics).execute(ana);
		assertEquals("Cafeteria hours", topics.await().get(0).getTitle());

		Outcome<List<ForumComment>> comments = new Outcome<List<ForumComment>>();
		new GetCommentsTask(WelneBex.getContext(), comments).execute(ana, 1);
		assertEquals("Ben Okafor", comments.await().get(0).getSourceName());

		Outcome<List<ForumDiscussion>> discussions = new Outcome<List<ForumDiscussion>>();
		new GetDiscussionsTask(WelneBex.getContext(), discussions).execute(ana);
		assertEquals("Welcome to the panel", discussions.await().get(0).getTitle());

		Outcome<List<GameLink>> games = new Outcome<List<GameLink>>();
		new GetGameLinksTask(WelneBex.getContext(), games).execute(ana);
		assertEquals("Campus trivia", games.await().get(0).getTitle());
	}

	@Test
	public void panelsAreListedJoinedAndThePrimaryOneHasItsLogo() throws Exception {
		Outcome<List<Panel>> publicPanels = new Outcome<List<Panel>>();
		// true asks for public panels; the later call with false lists the member's own panels.
		new GetPanelsTask(WelneBex.getContext(), publicPanels, true).execute(ana);
		assertEquals(2, publicPanels.await().size());
		assertTrue(publicPanels.result.get(0).isPublic());
		long libraryFriends = publicPanels.result.get(0).getId();

		Outcome<Void> join = new Outcome<Void>();
		// Joins one panel by its id with no code, and another by code alone with INVALID_PANEL_ID;
		// an unknown code comes back as an error.
		new JoinPanelTask(WelneBex.getContext(), join, null, libraryFriends).execute(ana);
		join.await();
		Outcome<Void> joinPrivate = new Outcome<Void>();
		new JoinPanelTask(WelneBex.getContext(), joinPrivate, "ALUMNI-2026", JoinPanelTask.INVALID_PANEL_ID).execute(ana);
		joinPrivate.await();
		Outcome<Void> badCode = new Outcome<Void>();
		new JoinPanelTask(WelneBex.getContext(), badCode, "NOPE", JoinPanelTask.INVALID_PANEL_ID).execute(ana);
		badCode.await();
		assertFalse(join.hadError || joinPrivate.hadError);
		assertTrue(badCode.hadError);

		Outcome<List<Panel>> mine = new Outcome<List<Panel>>();
		new GetPanelsTask(WelneBex.getContext(), mine, false).execute(ana);
		// The member's own panels in service order: the private one the member already belonged
		// to, then the two just joined.
		assertEquals(Arrays.asList("CampusU Students", "Library Friends", "Alumni Circle"),
				Arrays.asList(mine.await().get(0).getName(), mine.result.get(1).getName(), mine.result.get(2).getName()));
		assertFalse(mine.result.get(0).isPublic());

		// Filled by the callback: the panel at index 0 and its logo at index 1.
		final Object[] primary = new Object[2];
		// The task holds its listener weakly: keep it reachable until the callback, as an activity would be.
		GetPrimaryPanelTask.GetPrimaryPanelTaskCompletedListener listener = (sender, panel, logo, wasError) -> {
			primary[0] = panel;
			primary[1] = logo;
		};
		new GetPrimaryPanelTask(WelneBex.getContext(), listener).execute(ana);
		await(() -> primary[0] != null);
		java.lang.ref.Reference.reachabilityFence(listener);
		assertEquals("CampusU Students", ((Panel) primary[0]).getName());
		assertNotNull(primary[1]);
	}

	@Test
	public void licenseLanguageAndInvitesReachTheService() throws Exception {
		Outcome<WelneBexLicense> license = new Outcome<WelneBexLicense>();
		new GetLicenseInfo(WelneBex.getContext(), license).execute(ana);
		assertTrue(license.await().isLiveHyperLocalSurveys());

		Outcome<UserLanguage> language = new Outcome<UserLanguage>();
		// Language 3 is sent; the service stores it, and the in-memory current User is updated
		// too.
		new SubmitDefaultLanguage(WelneBex.getContext(), language).execute(UserLanguage.getLangFrom(3));
		language.await();
		assertEquals(3, memberState(ANA_ID).getInt("defaultLanguage"));
		assertEquals(3, WelneBex.UM.getCurrentUser().getDefaultLanguage().getLanguageId());

		Outcome<Void> invites = new Outcome<Void>();
		// The addresses reach the service as a list and are kept in the same order.
		new SubmitFriendInvitesTask(WelneBex.getContext(), invites).execute(Arrays.asList("kim@example.org", "lee@example.org"));
		invites.await();
		assertEquals("[\"kim@example.org\",\"lee@example.org\"]", memberState(ANA_ID).getJSONArray("invites").toString());
	}

	@Test
	public void badgesAreFoundByTheLowerCasedEmail() throws Exception {
		// The service returns this email in mixed case, yet GetBadgesTask still finds the member's
		// badges.
		User ben = signIn("ben@campusu.example", "maple");
		assertEquals("Ben@CampusU.example", ben.getEmail());
		Outcome<List<Badge>> badges = new Outcome<List<Badge>>();
		new GetBadgesTask(WelneBex.getContext(), badges).execute(ben);
		assertEquals("Bookworm", badges.await().get(0).getName());
	}

	@Test
	public void bookIsDownloadedOnceThenReadFromTheCache() throws Exception {
		Outcome<EpubBook> first = new Outcome<EpubBook>();
		new GetBook(WelneBex.getContext(), first).execute(ana);
		assertTrue(first.await().getHtml().contains("Each survey you complete earns points."));

		// A scroll position stored in the book cache. The second GetBook returns 345 and the same
		// HTML, which shows it read the cached copy.
		first.result.setScrollY(345);
		SQLiteDatabase db = new DbBookCache(WelneBex.getContext()).getWritableDatabase();
		first.result.updateScrolly(db);
		db.close();
		Outcome<EpubBook> second = new Outcome<EpubBook>();
		new GetBook(WelneBex.getContext(), second).execute(ana);
		assertEquals(345, second.await().getScrollY());
		assertEquals(first.result.getHtml(), second.result.getHtml());
	}

	@Test
	public void rssFeedIsTurnedIntoHtml() throws Exception {
		Outcome<RSS> rss = new Outcome<RSS>();
		new GetRSS(WelneBex.getContext(), rss).execute(ana);
		String html = rss.await().getHtml();
		// The feed's title becomes an h2, its items become links, and an ampersand in the text is
		// escaped.
		assertTrue(html, html.contains("<h2>CampusU news</h2>"));
		assertTrue(html, html.contains(">New survey on food</a>"));
		assertTrue(html, html.contains("opens at 7 &amp; closes at 23."));
	}

	@Test
	public void surveyStartPartialAndFullSubmit() throws Exception {
		Outcome<List<Survey>[]> surveys = new Outcome<List<Survey>[]>();
		new GetSurveysTask(WelneBex.getContext(), surveys).execute(ana);
		// Index 2 of the available list is survey 103; answer 301 is chosen for its first
		// question.
		Survey food = surveys.await()[0].get(2);
		food.getSections().get(0).getQuestions().get(0).getResponse().setAnswerIds(Arrays.asList(301L));

		new NotifySurveyStartedTask(WelneBex.getContext()).execute(food);
		Outcome<Void> partial = new Outcome<Void>();
		// The extra 0 submits only section 0 as a partial response, so the survey stays among the
		// four available.
		new SubmitSurveyAsyncTask(WelneBex.getContext(), partial).execute(food, 0);
		partial.await();
		JSONObject state = memberState(ANA_ID);
		assertEquals("[103]", state.getJSONArray("started").toString());
		assertEquals(301, state.getJSONArray("partial").getJSONObject(0).getJSONObject("section").getJSONArray("questions")
				.getJSONObject(0).getJSONObject("response").getJSONArray("answerIds").getInt(0));
		assertEquals(4, state.getJSONArray("surveys").length());

		Outcome<Void> full = new Outcome<Void>();
		// Without a section index the whole survey is submitted: it leaves the available list,
		// which drops to three, appears at index 1 of the history, and the member's points become
		// 140.
		new SubmitSurveyAsyncTask(WelneBex.getContext(), full).execute(food);
		full.await();
		state = memberState(ANA_ID);
		assertEquals(3, state.getJSONArray("surveys").length());
		assertEquals(103, state.getJSONArray("history").getJSONObject(1).getLong("id"));
		assertEquals(140, WelneBex.UM.getCurrentUser().getCurrentQPoint());
	}

	@Test
	public void profileUpdateIsHeldByTheService() throws Exception {
		Outcome<List<Profile>> profiles = new Outcome<List<Profile>>();
		new GetProfilesTask(WelneBex.getContext(), profiles).execute(ana);
		// One profile gets a new value; submitting the whole list makes the service keep it and
		// clears the member's needs-profile-update flag.
		profiles.await().get(3).setValue("Chemistry");
		Outcome<Void> submit = new Outcome<Void>();
		new SubmitProfileAsyncTask(WelneBex.getContext(), submit).execute(profiles.result);
		submit.await();

		Outcome<List<Profile>> again = new Outcome<List<Profile>>();
		new GetProfilesTask(WelneBex.getContext(), again).execute(ana);
		assertEquals("Chemistry", again.await().get(3).getValue());
		assertFalse(WelneBex.UM.getCurrentUser().isNeedsProfileUpdate());
	}

	@Test
	public void postedCommentComesBackInTheList() throws Exception {
		Outcome<List<ForumComment>> comments = new Outcome<List<ForumComment>>();
		// Posting to topic 2 returns the refreshed comment list, with the new comment first and
		// the signed-in member as its source.
		new PostCommentTask(WelneBex.getContext(), comments).execute(ana, 2, "Room 4B is quiet, the café too.");
		assertEquals("Room 4B is quiet, the café too.", comments.await().get(0).getText());
		assertEquals("Ana Lima", comments.result.get(0).getSourceName());
	}
}
