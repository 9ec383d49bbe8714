/*
 * Checks that Survey reads the service's survey JSON into sections, questions and answers. It also
 * checks that getResponse flattens the saved responses into one entry for each chosen answer or
 * text. A second test runs a section's logic script through RhinoJavaScript and shows that the
 * section id it returns follows the current responses.
 */
package net.welnebex.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.welnebex.android.service.RhinoJavaScript;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The survey model read from the service's JSON, and the survey logic run by Rhino. */
@RunWith(RobolectricTestRunner.class)
public class SurveyModelTest {

	/**
	 * One survey with three sections: section a is multiple choice with answers 5 and 9 chosen,
	 * section b is text answered "Warm", and section c has no response and a logic function that
	 * reads entry 2 of the responses.
	 */
	private static final String SURVEYS = "[{\"id\":7,\"title\":\"Lunch\",\"qPointValue\":15,\"sections\":["
			+ "{\"sectionID\":\"a\",\"type\":\"M\",\"required\":true,\"questions\":[{\"id\":1,\"text\":\"Which?\","
			+ "\"answers\":[{\"id\":5,\"text\":\"Soup\"},{\"id\":9,\"text\":\"Salad\"}],\"response\":{\"answerIds\":[5,9]}}]},"
			+ "{\"sectionID\":\"b\",\"type\":\"T\",\"questions\":[{\"id\":2,\"text\":\"Why?\",\"answers\":[{\"id\":20}],"
			+ "\"response\":{\"text\":\"Warm\"}}]},"
			+ "{\"sectionID\":\"c\",\"type\":\"U\",\"logic\":\"function logic_3(survey, responses) {"
			+ " var r = JSON.parse(responses); return {id: r[2].topcStarterVw == 'Warm' ? 1 : 4}; }\","
			+ "\"questions\":[{\"id\":3,\"text\":\"Again?\",\"answers\":[{\"id\":30,\"text\":\"Yes\"}]}]}]}]";

	@Test
	public void surveyJsonIsReadAndTurnedIntoTheResponse() throws Exception {
		List<Survey> surveys = Survey.fromJSONArray(new JSONArray(SURVEYS), "history");
		Survey lunch = surveys.get(0);
		assertTrue(lunch.isHistory());
		assertEquals(15, lunch.getPointValue());
		assertEquals("Salad", lunch.getSections().get(0).getQuestions().get(0).getAnswers().get(1).getText());
		assertTrue(lunch.getSections().get(0).isRequired());
		assertTrue(lunch.hasLogic());

		JSONArray response = lunch.getResponse();
		// Three entries: answers 5 and 9 of question 1 each get their own entry, then question 2's
		// text goes in topcStarterVw together with that question's only answer id, 20. Section c
		// adds nothing.
		assertEquals(3, response.length());
		assertEquals(5, response.getJSONObject(0).getLong("answerID"));
		assertEquals(9, response.getJSONObject(1).getLong("answerID"));
		assertEquals(1, response.getJSONObject(1).getLong("questionID"));
		assertEquals("Warm", response.getJSONObject(2).getString("topcStarterVw"));
		assertEquals(20, response.getJSONObject(2).getLong("answerID"));

		// A survey without sections gives an empty sections array and an empty response.
		Survey noSections = new Survey();
		noSections.fromJSON("{\"id\":8,\"title\":\"Soon\"}", "surveys");
		assertFalse(noSections.hasLogic());
		assertEquals(0, noSections.toJSONObj().getJSONArray("sections").length());
		assertEquals(0, noSections.getResponse().length());
	}

	@Test
	public void sectionLogicReturnsTheNextSection() throws Exception {
		Survey lunch = Survey.fromJSONArray(new JSONArray(SURVEYS), "surveys").get(0);
		RhinoJavaScript js = new RhinoJavaScript();
		js.surveyInit("var unused = 1;");
		Section logicSection = lunch.getSections().get(2);
		// The logic reads response entry 2, the text "Warm", and returns 1.
		assertEquals(1, js.sectionInit(logicSection.getLogic(), 2, lunch.toString(), lunch.getResponse().toString()));
		// The edit shows up in the next getResponse, so with "Cheap" the same logic returns 4.
		lunch.getSections().get(1).getQuestions().get(0).getResponse().setText("Cheap");
		assertEquals(4, js.sectionInit(logicSection.getLogic(), 2, lunch.toString(), lunch.getResponse().toString()));
	}
}
