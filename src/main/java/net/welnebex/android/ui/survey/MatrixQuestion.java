/*
 * Shows every question of a section as one slider row in a list, the slider stepping through that
 * question's answers. The adapter keeps the chosen answer index per row, written only by user
 * drags, and restores it from each question's stored first answer id. Touching a slider records
 * the question's id in questionsAnswered, which save checks for required sections before writing
 * one answer id per question, matched to rows by list index. The inflated view is kept and reused
 * across loads.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class MatrixQuestion implements ISurveyUI {
	private View view;
	private boolean answered = false;
	/**
	 * Question id to row position, filled only when a slider is touched; restored answers add no
	 * entries, and nothing here clears it between loads.
	 */
	private HashMap<Long, Integer> questionsAnswered = new HashMap<Long, Integer>();

	public boolean needsScrollingContainer() {
		return false;
	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.survey_matrix, parent, false);
		}

		ListView listView = (ListView) view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Rows follow the order of section.getQuestions(), and save reads answers back by the same
		// indexes, so that list must not change between load and save.
		Question[] questionsArray = new Question[section.getQuestions().size()];
		section.getQuestions().toArray(questionsArray);
		MatrixAdapter adapter = new MatrixAdapter(context, section, questionsArray);
		listView.setAdapter(adapter);		
		
		return view;
	}

	@Override
	public boolean save(Section section) {
		ListView lv = (ListView) view.findViewById(R.id.answerListView);
		MatrixAdapter adapter = (MatrixAdapter) lv.getAdapter();
		
		List<Question> questions = section.getQuestions();
		// A required section passes only if every question's slider has been touched, whatever
		// answers were restored.
		if (section.isRequired()) {
			for (Question q : questions) {
				if (!questionsAnswered.containsKey(new Long(q.getQuestionId())))
					return false;
			}
		}
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			// Each response is cleared first, so a question with no chosen index ends with an
			// empty response.
			q.getResponse().clear();
			Answer a = adapter.getSelectedAnswerForQuestionAt(i);
			if (a != null) {
				List<Long> answerIds = new ArrayList<Long>();
				answerIds.add(a.getId());
				q.getResponse().setAnswerIds(answerIds);
			}
		}
		return true;
	}

	public void setAnswered(boolean val){
		answered = val;
	}
	
	private class MatrixAdapter extends ArrayAdapter<Question> implements SeekBar.OnSeekBarChangeListener {
		private LayoutInflater inflater;
		private int[] answers;
		private Section section;
		private Toast toast;

		protected MatrixAdapter(Context context, Section section, Question[] questions) {
			super(context, R.id.surveyQuestion, questions);
			inflater = LayoutInflater.from(context);
			answers = new int[questions.length];
			// -1 marks a question without a selected answer
			for (int i = 0; i < answers.length; i++) {
				answers[i] = -1;
			}
			this.section = section;
			
			loadCurrentAnswers();
		}

		private class ViewHolder {
			TextView surveyQuestion;
			TextView textLeft;
			TextView textRight;
			SeekBar seekBar;
		}

		/**
		 * Maps the row's stored index into the question's answer list, for example index 2 gives
		 * the third answer; -1 gives null.
		 */
		private Answer getSelectedAnswerForQuestionAt(int position) {
			return answers[position] != -1 ? getItem(position).getAnswers().get(answers[position]) : null;
		}

		/**
		 * Restores each row from the first id in its question's response by finding the answer
		 * with that id; a missing or empty id list, or an id matching no answer, leaves the row at
		 * -1.
		 */
		private void loadCurrentAnswers() {
			for (int i = 0; i < getCount(); i++) {
				Question q = getItem(i);
				List<Long> ids = q.getResponse().getAnswerIds();
				if (ids == null || ids.size() <= 0)
					continue;
				Long id = ids.get(0);

				for (int j = 0; j < q.getAnswers().size(); j++) {
					if (id == q.getAnswers().get(j).getId()) {
						answers[i] = j;
						break;
					}
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Question q  = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.matrix_item, null);
				holder = new ViewHolder();
				holder.textLeft = (TextView) convertView.findViewById(R.id.leftText);
				holder.textRight = (TextView) convertView.findViewById(R.id.rightText);
				holder.surveyQuestion = ((TextView) convertView.findViewById(R.id.surveyQuestion));
				holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
				// The adapter itself listens to every slider; the position tag set below tells it
				// which row moved.
				holder.seekBar.setOnSeekBarChangeListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Progress runs 0 to n-1, one step per answer. For example, 5 answers give 0..4.
			// The max is set on every bind, as a reused row may have served another question.
			holder.seekBar.setMax(q.getAnswers().size() - 1);

			holder.surveyQuestion.setText(q.getQuestionText());
			holder.textLeft.setText(q.getAnswers().get(0).getText());
			holder.textRight.setText(q.getAnswers().get(q.getAnswers().size() - 1).getText());
			holder.seekBar.setTag(new Integer(position));

			// An unanswered question shows the first step, as a new row does.
			holder.seekBar.setProgress(answers[position] != -1 ? answers[position] : 0);
			return convertView;
		}

		// OnSeekBarChangeListener
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
			if (seekBar != null && seekBar.getTag() == null) {
				//Cannot track current position
				return;
			}
			int position = ((Integer) seekBar.getTag()).intValue();
			// User has moved the slider, so update the answer index
			if (fromTouch) {
				// Only drags update the index; the setProgress calls in getView report fromTouch
				// false, so binding a row never changes its answer.
				answers[position] = progress;
				
				Question q = getItem(position);					
				if(toast == null){
					toast = Toast.makeText(seekBar.getContext(), "", Toast.LENGTH_SHORT);
				}
				// One toast is reused and cancelled before each show, so quick moves replace the
				// shown answer text instead of queueing.
				toast.cancel();
				toast.setText( q.getAnswers().get(progress).getText());
				toast.show();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			int position = ((Integer) seekBar.getTag()).intValue();
			Question q = getItem(position);
			Long qId = new Long(q.getQuestionId());
			// Marks the question as answered as soon as a drag starts, before any progress change.
			questionsAnswered.put(qId, position);
			setAnswered(true);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

}
