/*
 * Lists the answers of a section's first question as a multiple-choice list and maps checks to and
 * from that question's response. Each load builds a new adapter and re-checks rows whose answer
 * ids are in the stored response; save clears the response and stores the ids of the checked rows,
 * refusing a required section with nothing checked. The inflated view is kept across loads.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class SelectManyQuestion implements ISurveyUI {
	private View view;

	public boolean needsScrollingContainer() {
		return false;
	}
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.survey_selectmany, parent, false);

		// Set the question text
		TextView questionTextView = (TextView) view.findViewById(R.id.surveyQuestion);
		questionTextView.setText(section.getQuestions().get(0).getQuestionText());

		// Check all of the answers that have been previously checked
		ListView listView = (ListView) view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Question q = section.getQuestions().get(0);
		List<Answer> answers = q.getAnswers();
		Answer[] answersArray = new Answer[answers.size()];
		answers.toArray(answersArray);
		MultipleChoiceAdapter adapter = new MultipleChoiceAdapter(context, section, answersArray);
		listView.setAdapter(adapter);
		// ListView.setAdapter resets checked positions, so the stored selection is restored only
		// after the adapter is set.
		adapter.selectFromCurrentResponse(listView);

		return view;
	}

	@Override
	public boolean save(Section section) {
		ListView lv = (ListView) view.findViewById(R.id.answerListView);
		MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) lv.getAdapter();
		Utils.hideSoftKeyboard(lv);

		// Clear the question's previous response
		Question question = section.getQuestions().get(0);
		// The response is cleared before the checks, so even a refused save leaves it empty.
		question.getResponse().clear();

		// The array can hold false entries for rows checked then unchecked; for example checking
		// row 2 then unchecking it gives {2: false}, size 1, so the loop below, not the size,
		// decides whether anything is selected.
		SparseBooleanArray sparseArray = lv.getCheckedItemPositions();
		//No selection scenario
		if (sparseArray == null || sparseArray.size() <= 0) {
			if (section.isRequired()) {
				return false;
			} else {
				return true;
			}
		}
		boolean deny = false;
		List<Long> answerIds = new ArrayList<Long>();

		// Store all of the selected answer ids in the response object
		for (int i = 0; i < adapter.getCount(); i++) {
			if (sparseArray.get(i)) {
				Answer item = adapter.getItem(i);
				answerIds.add(item.getId());
			}
		}
		if (answerIds.size() > 0) {
			question.getResponse().setAnswerIds(answerIds);
		} else if (section.isRequired()) {
			deny = true;
		}
		return !deny;
	}

	private class MultipleChoiceAdapter extends ArrayAdapter<Answer> {
		private Section section;

		protected MultipleChoiceAdapter(Context context, Section section, Answer[] answers) {
			// With only a layout given, ArrayAdapter expects the root of that layout to be a
			// TextView, filled from each answer's toString.
			super(context, R.layout.simple_list_item_multiple_choice_custom, answers);
			this.section = section;
		}

		private List<Integer> getIndecesForCurrentResponse() {
			Question q = section.getQuestions().get(0);
			Response response = q.getResponse();
			List<Integer> selectedIds = new ArrayList<Integer>();
			// Assumes the response is not null; an empty or missing id list selects nothing.
			if (response.getAnswerIds() == null || response.getAnswerIds().size() <= 0)
				return selectedIds;
			for (int j = 0; j < response.getAnswerIds().size(); j++) {
				long id = response.getAnswerIds().get(j);
				// Every answer with a matching id is added, so duplicate ids give several indexes;
				// indexes follow the stored id order.
				for (int i = 0; i < q.getAnswers().size(); i++) {
					Answer answer = q.getAnswers().get(i);
					if (id == answer.getId()) {
						selectedIds.add(i);
					}
				}
			}
			return selectedIds;
		}

		private void selectFromCurrentResponse(ListView parent) {
			List<Integer> indexesToSelect = getIndecesForCurrentResponse();
			for (int i = 0; i < indexesToSelect.size(); i++) {
				parent.setItemChecked(indexesToSelect.get(i), true);
			}
		}
	}

}
