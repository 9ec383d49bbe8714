/*
 * Tests of TakeSurvey, the screen that shows a survey one section at a time: a full walk through
 * the first survey's twelve sections and submission, a photo result arriving after the screen is
 * recreated, each editor's rules for leaving a section, and the branching and random order of the
 * third survey. start stores a Survey under a key in WelneBex's parameter store and passes only
 * that key, as the survey list does. campusSections builds a smaller survey from chosen sections
 * of the first one, so a test can focus on specific editors. next taps the screen's action, and
 * title reads the "Section i of n" heading that shows whether a tap moved on. Submitted answers
 * are checked through memberState.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.ui.ScreensTest.tapAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.io.ByteArrayInputStream;
import java.util.List;

import kankan.wheel.R;
import kankan.wheel.widget.WheelView;

import net.welnebex.android.PanelTestSupport;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Survey;
import net.welnebex.android.service.GetSurveysTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Taking a survey: every section type, the editors' rules and the survey logic. */
@RunWith(RobolectricTestRunner.class)
public class TakeSurveyTest extends PanelTestSupport {

	/**
	 * Index 0 is the campus survey with twelve sections, and index 2 is the survey with branching
	 * logic.
	 */
	private List<Survey> surveys;

	@Before
	public void loadAnasSurveys() throws Exception {
		signIn(ANA, ANA_PASSWORD);
		Outcome<List<Survey>[]> loaded = new Outcome<List<Survey>[]>();
		new GetSurveysTask(WelneBex.getContext(), loaded).execute(WelneBex.UM.getCurrentUser());
		// Only the first list in the task's result array is used.
		surveys = loaded.await()[0];
	}

	/** Opens TakeSurvey as the survey list does. */
	private static ActivityController<TakeSurvey> start(Survey survey) throws Exception {
		// The key includes the survey id, so surveys opened in the same test each get their own
		// slot.
		WelneBex.setIntentParameter("survey" + survey.getSurveyID(), survey);
		ActivityController<TakeSurvey> controller = Robolectric.buildActivity(TakeSurvey.class,
				new Intent(WelneBex.getContext(), TakeSurvey.class).putExtra("survey", "survey" + survey.getSurveyID())).setup();
		// The condition is already true: the call is made for its waiting, not to test anything.
		await(() -> true);
		return controller;
	}

	private static TakeSurvey open(Survey survey) throws Exception {
		return start(survey).get();
	}

	/** Campus life with only the sections at these indexes. */
	private Survey campusSections(int... indexes) throws Exception {
		// The survey is copied through its JSON string, so the shared surveys.get(0) keeps its own
		// sections.
		JSONObject json = new JSONObject(surveys.get(0).toString());
		JSONArray sections = new JSONArray();
		for (int i : indexes) {
			// Indexes refer to section positions in the full survey. An index past the end throws
			// JSONException.
			sections.put(json.getJSONArray("sections").get(i));
		}
		Survey survey = new Survey();
		survey.fromJSONObj(json.put("sections", sections), "surveys");
		return survey;
	}

	private static void next(TakeSurvey take) throws Exception {
		tapAction(take.findViewById(R.id.actionbar));
		await(() -> true);
	}

	private static String title(TakeSurvey take) {
		// The heading is expected to be the action bar's child 1.
		return ((TextView) ((ActionBar) take.findViewById(R.id.actionbar)).getChildAt(1)).getText().toString();
	}

	/** The rows of the shown section's list, once laid out in full. */
	private static ListView rows(TakeSurvey take, int count) throws Exception {
		ListView list = take.findViewById(R.id.answerListView);
		// The wait is for exactly count rows, so every row is laid out before getChildAt is used.
		await(() -> list.getChildCount() == count);
		return list;
	}

	/** Touches each row's field, as a member does, then types into it. */
	private static void type(ListView list, String... ranks) {
		for (int i = 0; i < ranks.length; i++) {
			// Ranks are typed into rows 0, 1, 2 and on. Passing fewer values than there are rows
			// leaves the later rows as they were.
			EditText field = list.getChildAt(i).findViewById(R.id.editRank);
			field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			field.setText(ranks[i]);
		}
	}

	private static void slide(ListView list, int row, int progress) {
		SeekBar bar = list.getChildAt(row).findViewById(R.id.seekBar);
		// On its own, setProgress reports fromUser as false, so the listener is also called by
		// hand with true after a start-tracking call. The screen therefore sees the same events as
		// a drag by the member.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onProgressChanged(bar, progress, true);
	}

	@Test
	public void walkThroughEverySectionTypeAndSubmit() throws Exception {
		TakeSurvey take = open(surveys.get(0));
		ShadowActivity shadow = shadowOf(take);
		await(() -> ((ImageView) take.findViewById(R.id.brandIcon)).getDrawable() != null);
		// All twelve sections are counted in the heading, starting with an instruction section.
		assertEquals("Section 1 of 12", title(take));
		assertTrue(take.findViewById(R.id.surveyInstruction) != null);
		next(take);

		((WheelView) take.findViewById(R.id.wheelView)).getChildAt(2).performClick();
		next(take);
		ListView services = rows(take, 4);
		// Checking rows 0 and 2 is expected to save answer ids [31,33].
		services.setItemChecked(0, true);
		services.setItemChecked(2, true);
		next(take);
		((EditText) take.findViewById(R.id.commentEdit)).setText("More benches");
		// Back returns to section 3, and its checks must survive. The comment is typed again after
		// coming back.
		take.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Section 3 of 12", title(take));
		assertTrue(rows(take, 4).isItemChecked(2));
		next(take);
		((EditText) take.findViewById(R.id.commentEdit)).setText("More benches");
		next(take);

		ListView matrix = rows(take, 2);
		// Slider positions 4 and 1 on the two matrix rows are expected to save as answer ids 55
		// and 62.
		slide(matrix, 0, 4);
		slide(matrix, 1, 1);
		next(take);
		// The rank section takes 2, 3, 1. The following section needs values that add up to 100.
		type(rows(take, 3), "2", "3", "1");
		next(take);
		type(rows(take, 3), "50", "30", "20");
		next(take);
		((SeekBar) take.findViewById(R.id.npsSeekBar)).setProgress(80);
		next(take);

		Uri audio = Uri.parse("content://media/external/audio/media/7");
		// The media info for the picked URI, with a duration of 3000 ms, lets the shadow
		// MediaPlayer prepare and play the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take, audio), new ShadowMediaPlayer.MediaInfo(3000, 0));
		take.findViewById(R.id.btnBrowse).performClick();
		assertEquals(TakeSurvey.PICK_FILE, shadow.getNextStartedActivityForResult().requestCode);
		// The result answers the pick request, and the URI is expected to be stored on section 9's
		// first question.
		shadow.receiveResult(new Intent(Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(audio));
		assertEquals(audio.toString(), surveys.get(0).getSections().get(8).getQuestions().get(0).getResponse().getContentUri());
		take.findViewById(R.id.btnPlayAudio).performClick();
		assertTrue(take.isAudioStarted());
		take.findViewById(R.id.btnStopAudio).performClick();
		assertFalse(take.isAudioStarted());
		next(take);

		// Leaving the photo section without a photo must be refused with the not-answered toast.
		next(take);
		assertEquals("Section 10 of 12", title(take));
		assertEquals(take.getString(R.string.error_section_not_answered), ShadowToast.getTextOfLatestToast());
		take.findViewById(R.id.takePhotoBtn).performClick();
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to the URI the screen placed in EXTRA_OUTPUT, so PNG bytes are
		// registered there for the screen to read back.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(take.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(pngBytes()));
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) take.findViewById(R.id.previewImgVw)).getDrawable());
		next(take);

		take.findViewById(R.id.btnCapture).performClick();
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		// Capture is offered through a chooser that wraps an image-capture intent. The result
		// carries no data, so the screen must use the output URI it supplied.
		Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		shadow.receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, take.findViewById(R.id.filePreview).getVisibility());
		next(take);
		assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString(),
				surveys.get(0).getSections().get(10).getQuestions().get(0).getResponse().getContentUri());
		// The last section has a type with no editor. It shows notSupportedText, and the next tap
		// submits.
		assertEquals(View.VISIBLE, take.findViewById(R.id.notSupportedText).getVisibility());
		next(take);
		await(() -> take.isFinishing());

		JSONObject state = memberState(ANA_ID);
		// One started survey, twelve partial saves and the new point total are expected after
		// submission.
		assertEquals("[101]", state.getJSONArray("started").toString());
		assertEquals(12, state.getJSONArray("partial").length());
		assertEquals(170, state.getInt("currentQPointValue"));
		// Index 1 holds the new entry, placed after one history entry that already existed.
		JSONObject done = state.getJSONArray("history").getJSONObject(1);
		assertEquals(101, done.getLong("id"));
		JSONArray sections = done.getJSONArray("sections");
		assertEquals("[22]", answer(sections, 1).getJSONArray("answerIds").toString());
		assertEquals("[31,33]", answer(sections, 2).getJSONArray("answerIds").toString());
		assertEquals("More benches", answer(sections, 3).getString("text"));
		// The matrix section holds two questions, so both are read directly instead of through
		// answer().
		assertEquals("[55]", sections.getJSONObject(4).getJSONArray("questions").getJSONObject(0)
				.getJSONObject("response").getJSONArray("answerIds").toString());
		assertEquals("[62]", sections.getJSONObject(4).getJSONArray("questions").getJSONObject(1)
				.getJSONObject("response").getJSONArray("answerIds").toString());
		assertEquals("[2,3,1]", answer(sections, 5).getJSONArray("ranks").toString());
		assertEquals("[50,30,20]", answer(sections, 6).getJSONArray("ranks").toString());
		assertEquals("[98]", answer(sections, 7).getJSONArray("answerIds").toString());
		// Only the length of the photo section's text response is checked: more than 100
		// characters.
		assertTrue(answer(sections, 9).getString("text").length() > 100);
	}

	@Test
	public void photoTakenWhileTheScreenIsRecreatedStillArrives() throws Exception {
		// A one-section survey with just the photo editor. The screen is recreated between
		// launching the camera and getting its result.
		ActivityController<TakeSurvey> controller = start(campusSections(9));
		controller.get().findViewById(R.id.takePhotoBtn).performClick();
		Uri photo = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		TakeSurvey take = controller.recreate().get();
		shadowOf(take.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(pngBytes()));
		// The result is delivered to the new instance, which must still know the output URI chosen
		// by the old one.
		shadowOf(take).callOnActivityResult(TakeSurvey.IMAGE_CAPTURED, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) take.findViewById(R.id.previewImgVw)).getDrawable());
	}

	/** Next keeps the member on a section until its editor's rules are met. */
	private static void assertStays(TakeSurvey take, String title) throws Exception {
		// Tries to move on and checks that the heading did not change.
		next(take);
		assertEquals(title, title(take));
	}

	@Test
	public void requiredSectionsAndEditorRules() throws Exception {
		// The chosen original sections are shown as sections 1 to 6 of 6.
		TakeSurvey take = open(campusSections(1, 2, 3, 4, 5, 6));
		assertStays(take, "Section 1 of 6");
		assertEquals(take.getString(R.string.error_section_not_answered), ShadowToast.getTextOfLatestToast());
		((WheelView) take.findViewById(R.id.wheelView)).getChildAt(1).performClick();
		next(take);
		assertStays(take, "Section 2 of 6");
		// Checking row 3 alone is enough to leave the multiple-choice section.
		rows(take, 4).setItemChecked(3, true);
		next(take);
		// An empty comment keeps the member on the comment section.
		assertStays(take, "Section 3 of 6");
		((EditText) take.findViewById(R.id.commentEdit)).setText("Longer hours");
		next(take);
		// Moving one of two matrix sliders is not enough. Both rows need an answer.
		slide(rows(take, 2), 0, 2);
		assertStays(take, "Section 4 of 6");
		slide(rows(take, 2), 1, 3);
		next(take);

		ListView ranks = rows(take, 3);
		// With three rows, ranks run from 1 to 3, so 4 is refused with a toast naming those
		// bounds.
		type(ranks, "4");
		assertEquals(take.getString(R.string.error_rank_range, 1, 3), ShadowToast.getTextOfLatestToast());
		// A rank already used in row 0 is cleared from row 1, and row 0 keeps its value.
		type(ranks, "2", "2");
		assertEquals("", ((EditText) ranks.getChildAt(1).findViewById(R.id.editRank)).getText().toString());
		assertEquals("2", ((EditText) ranks.getChildAt(0).findViewById(R.id.editRank)).getText().toString());
		// The rank section, with one rank missing, refuses to move on.
		assertStays(take, "Section 5 of 6");
		type(ranks, "1", "3", "2");
		next(take);

		ListView points = rows(take, 3);
		// 50 + 30 + 10 is 90, short of 100, so the constant-sum toast appears.
		type(points, "50", "30", "10");
		assertStays(take, "Section 6 of 6");
		assertEquals(take.getString(R.string.error_constant_sum), ShadowToast.getTextOfLatestToast());
		// 60 would bring the total to 140, so the third field is cleared as it is entered.
		type(points, "50", "30", "60");
		assertEquals("", ((EditText) points.getChildAt(2).findViewById(R.id.editRank)).getText().toString());
		// 50 + 30 + 20 is exactly 100, so Next passes and the survey submits.
		type(points, "50", "30", "20");
		next(take);
		await(() -> take.isFinishing());
	}

	@Test
	public void surveyLogicPicksTheNextSectionAndRandomSectionsAreReordered() throws Exception {
		// The JSON is kept so the second run starts from a fresh copy and not from the first run's
		// answers.
		String food = surveys.get(2).toString();
		TakeSurvey take = open(surveys.get(2));
		((WheelView) take.findViewById(R.id.wheelView)).getChildAt(2).performClick();
		next(take);
		assertEquals("Section 3 of 3", title(take));

		Survey again = new Survey();
		again.fromJSON(food, "surveys");
		TakeSurvey yes = open(again);
		((WheelView) yes.findViewById(R.id.wheelView)).getChildAt(1).performClick();
		next(yes);
		assertEquals("Section 2 of 3", title(yes));
		ListView meals = rows(yes, 3);
		// The second section's rows are shown in random order, and "Dinner" is expected first.
		assertEquals("Dinner", ((TextView) meals.getChildAt(0)).getText().toString());
		meals.setItemChecked(0, true);
		next(yes);
		assertEquals("Section 3 of 3", title(yes));
		next(yes);
		await(() -> yes.isFinishing());
		JSONObject done = memberState(ANA_ID).getJSONArray("history").getJSONObject(1);
		// Dinner's answer id, 313, is what the second section saves.
		assertEquals("[313]", answer(done.getJSONArray("sections"), 1).getJSONArray("answerIds").toString());
	}

	private static JSONObject answer(JSONArray sections, int index) throws Exception {
		return sections.getJSONObject(index).getJSONArray("questions").getJSONObject(0).getJSONObject("response");
	}

	private static byte[] pngBytes() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// A 40 by 60 PNG serves as the photo the camera wrote.
		android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
