package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import kankan.wheel.R;

import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

/**
 * Used to display a question of type Description.
 * This question type just displays a HTML form (rich text) stored
 * in the question text of the question object. This question type does
 * not capture any responses, so save will always return true.
 */
public class DescriptionQuestion implements ISurveyUI {

	/* PRIVATE VARIABLES */ 
	
	private View view;
	
	
	/**
	 * Loads the survey question into the specified container.
	 * @param parent The container to load the view into.
	 * @param context The context to load the UI from.
	 * @param section The section to load into the UI
	 */
	public View load(ViewGroup parent, Context context, final Survey survey, Section section) {
		
		// Inflated once and reused on later loads.
		if (view == null){
			view = LayoutInflater.from(context).inflate(R.layout.survey_description, parent, false);
		}
		
		WebView instruction = (WebView) view.findViewById(R.id.surveyInstruction);
		// The question text is itself the HTML page, loaded with a fixed base URL. Nothing is read
		// from or written to the response.
		instruction.loadDataWithBaseURL("http://null", section.getQuestions().get(0).getQuestionText(), "text/html",
                "utf-8", null);
		
		return view;
	}
	
	/**
	 * Responsible for saving the question.
	 * @return True. This question doesn't require input so this method will always return true.
	 */
	public boolean save(Section section) {
		/* Do nothing since description doesn't require input */
		return true;
	}
	
	/**
	 * Determines if this question type requires scrolling
	 */
	public boolean needsScrollingContainer() {
		// Rich text can be longer than the screen, so this type asks for a scrolling container.
		return true;
	}

}
