/*
 * Shows the first question of a section as a wheel picker whose item 0 is a "please select one"
 * prompt and whose remaining items are that question's answers in order. load inflates the layout
 * once, reuses it on later calls, and gives the wheel a fresh adapter that is preselected from the
 * stored response. save reads the wheel's current item back through that adapter and writes a
 * single answer id into the response. Because the prompt takes index 0, every wheel index is one
 * above its answer's list index. save depends on load having run first, since it reads the view
 * and the adapter that load set.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class SelectOneQuestion implements ISurveyUI {
	private View view;
	
	public View load(ViewGroup vg, Context context, Survey s, Section sec) {
		// The layout is inflated only on the first call, so later calls refill the same view.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.survey_selectone, vg, false);
		}
		
		TextView question = (TextView)view.findViewById(R.id.surveyQuestion);
		WheelView wheel = (WheelView)view.findViewById(R.id.wheelView);
		
		question.setText(sec.getQuestions().get(0).getQuestionText());
		SectionAnswersAdapter adapter = new SectionAnswersAdapter(context, sec);
		wheel.setViewAdapter(adapter);
		// Preselection happens after the adapter is attached; a response that is not among the
		// answers selects the prompt at index 0.
		int selection = adapter.loadCurrentResponse();
		wheel.setCurrentItem(selection);
		
		return view;
	}
	
	/**
	 * Returns false only when the section is required and the prompt is selected, and in that case
	 * the response is left unchanged.
	 */
	public boolean save(Section sec) {
		WheelView wheel = (WheelView)view.findViewById(R.id.wheelView);
		Utils.hideSoftKeyboard(wheel);
		Question q = sec.getQuestions().get(0);
		
		SectionAnswersAdapter adapter = (SectionAnswersAdapter)wheel.getViewAdapter();
		Answer a = adapter.getAnswer(wheel.getCurrentItem());
		if (a != null) {
			// The old response is cleared before it is replaced, so exactly one answer id is
			// stored.
			q.getResponse().clear();
			List<Long> answerIds = new ArrayList<Long>();
			answerIds.add(a.getId());
			q.getResponse().setAnswerIds(answerIds);
		}//if the answer is null, the user did not select one of the items
		else if (sec.isRequired()) {
			return false; //required section with no selected item
		}
		else {
			q.getResponse().clear();
		}
		return true;
	}
	
	private class SectionAnswersAdapter extends AbstractWheelTextAdapter {
 
        private Section section;
        
        protected SectionAnswersAdapter(Context context, Section section) {
            super(context, R.layout.wheel_text_item, NO_RESOURCE);
            this.section = section;
            setItemTextResource(R.id.wheelText);
        }
 
        @Override
        public int getItemsCount() {
        	Question q = section.getQuestions().get(0);
            // The extra item is the prompt, so three answers give four wheel items.
            return q.getAnswers().size() + 1;
        }
        
        @Override
		protected CharSequence getItemText(int index) {
        	String str;
        	
        	if (index == 0) {
        		str = context.getString(R.string.please_select_one);
        	} else {
	        	Question q = section.getQuestions().get(0);
	        	Answer a = q.getAnswers().get(index - 1);
	        	str = a.getText();
        	}
            return str;
		}
        
        /**
         * Loads the current response from the question and returns the index of the 
         * pre-selected item
         * @return the pre-selected item
         */
        private int loadCurrentResponse() {
        	// If no answer matches, index stays -1 and the method returns 0, the prompt.
        	int index = -1;

        	Question q = section.getQuestions().get(0);
        	Response r = q.getResponse();
        	if (r.getAnswerIds() != null) {
        		long id = r.getAnswerIds().get(0);
        		// For example, with answers of ids 7 and 9 and a stored id of 9, i becomes 1 and
        		// the method returns 2, the wheel item that shows the second answer.
        		for (int i = 0; i < q.getAnswers().size(); i++) {
        			Answer a = q.getAnswers().get(i);
        			if (id == a.getId()) {
        				//found response in available answers
        				index = i;
        				break;
        			}
        		}
        	}
        	//adjust since we offset by one (the "Please select one" item)
        	return index + 1;
        }
        
        private Answer getAnswer(int index) {
        	Answer a = null;
        	
        	List<Answer> answers = section.getQuestions().get(0).getAnswers();
        	// Index 0 is the prompt, and indexes above the answer count have no answer, so both
        	// yield null; index 2 gives answers.get(1).
        	if (index > 0 && index <= answers.size()) {
        		a = answers.get(index - 1); //the -1 is to offset for "Please select one" item
        	}
        	return a; // if index was 0 this is null
        }
	}

	public boolean needsScrollingContainer() {
		return true;
	}


}
