package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

/**
 * @class ISurveyUI
 * @description An interface that defines the methods required for taking 
 * 				input from users for surveys.
 * 
 */
public interface ISurveyUI {
	
	/**
	 * Responsible for loading the UI into the view container.
	 * @param parent The parent container of the inflated views
	 * @param context The context to use to load the view
	 * @param survey The survey to load the UI for
	 * @param section The survey section to load into the UI
	 */
	public View load(ViewGroup parent, Context context, Survey survey, Section section);
	
	/**
	 * Responsible for retrieving and saving the response of the user for the question.
	 * @param section The section whose responses should get saved
	 * @return True if all required input was given; otherwise false.
	 */
	public boolean save(Section section) throws Exception;
	
}
