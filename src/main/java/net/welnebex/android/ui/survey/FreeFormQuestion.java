package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

/**
 * Used to display a question of type Freeform Text.
 * This question type allows users to enter multi-line text data.
 * The text data is then saved to the response object.
 */
public class FreeFormQuestion implements ISurveyUI {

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
			view = LayoutInflater.from(context).inflate(R.layout.survey_freeform, parent, false);
		}
		
		TextView instruction = (TextView) view.findViewById(R.id.surveyQuestion);
		instruction.setText(section.getQuestions().get(0).getQuestionText());
		
		EditText text = (EditText) view.findViewById(R.id.commentEdit);
		text.setText(section.getQuestions().get(0).getResponse().getText());
		
		return view;
	}
	
	/**
	 * Responsible for saving the question
	 * @param section The section whose responses should get saved.
	 * @return True if all required fields were filled; otherwise false.
	 */
	public boolean save(Section section) {
		
		boolean result = true;
		
		EditText text = (EditText) view.findViewById(R.id.commentEdit);
		// The text is stored before the required check, so an empty answer is written even when
		// save returns false.
		section.getQuestions().get(0).getResponse().setText(text.getText().toString());
		
		// Only an exactly empty string counts as missing; text made only of whitespace passes.
		if (section.isRequired() && (text.getText().toString() == null || text.getText().toString().equals("")))
		{
			result = false;
		}
		else
		{
			// The keyboard is hidden only on success, so it stays up while a required answer is
			// still empty.
			Utils.hideSoftKeyboard(text);
		}
		
		return result;
	}
	
	/**
	 * Determines if this question type requires scrolling
	 */
	public boolean needsScrollingContainer() {
		return true;
	}

}
