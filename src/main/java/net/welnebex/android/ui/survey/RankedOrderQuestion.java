package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

/**
 * Ranks the first question's answers. The user types a rank from 1 to n into each row's field.
 */
public class RankedOrderQuestion implements ISurveyUI {
	private View view;
	private RankedOrderAdapter adapter;
	private List<Answer> answers;
	private Response response;
	private Context context;
	private ListView listView;
	/**
	 * List position of the row last touched. It is skipped in the duplicate scan so a field's own
	 * value does not count against it.
	 */
	private int lastPosition = -1;

	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		// Compares the ranks the adapter keeps for every answer, shown or not. Any exception ends
		// the scan and reports no duplicate.
		private boolean isDuplicate(int current){
			try {
				for (int i = 0; i < answers.size(); i++) {
					if(i == lastPosition){
						continue;
					}
					int oldVal = adapter.ranks[i];
	
					if(oldVal == current){
						return true;
					} 
				}
			} catch (Exception e) {
			}
			return false;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			try {
				int max = answers.size();
				// Empty or non-numeric text throws and is caught below. Clearing a field, which
				// re-enters this method, shows no toast.
				int current = Integer.parseInt(s.toString());
				// With 4 answers, 0, 5 or a rank used in another row is rejected and the field is
				// emptied.
				if (current > max || current <= 0 || isDuplicate(current)) {
					Toast.makeText(context, context.getResources().getString(R.string.error_rank_range, 1, max), Toast.LENGTH_SHORT).show();
					s.clear();
				}
			} catch (Exception ex) {
				// Handle parse exception
				ex.printStackTrace();
			}
		}
	};

	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			// Focus is requested after the touch is handled so the field inside the list row keeps
			// it. Returning false lets normal touch handling go on.
			v.post(new Runnable() {
				@Override
				public void run() {
					v.requestFocus();
				}
			});
			lastPosition = listView.getPositionForView(v);

			return false;
		}
	};

	public boolean needsScrollingContainer() {
		return false;
	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		this.context = context;
		// Kept for the text watcher. The local list below shadows it inside this method.
		answers = section.getQuestions().get(0).getAnswers();
		this.response = section.getQuestions().get(0).getResponse();

		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.survey_rankedorder, parent, false);
		}

		// Set the question text
		TextView questionTextView = ((TextView) view.findViewById(R.id.surveyQuestion));
		questionTextView.setText(section.getQuestions().get(0).getQuestionText());
		listView = (ListView) view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		Question q = section.getQuestions().get(0);
		List<Answer> answers = q.getAnswers();
		Answer[] answersArray = new Answer[answers.size()];
		answers.toArray(answersArray);
		adapter = new RankedOrderAdapter(context, section, answersArray);
		listView.setAdapter(adapter);
		
		return view;
	}

	@Override
	public boolean save(Section section) {
		ListView lv = (ListView) view.findViewById(R.id.answerListView);
		RankedOrderAdapter adapter = (RankedOrderAdapter) lv.getAdapter();
		Utils.hideSoftKeyboard(lv);
		
		// Clear the question's previous response
		Question question = section.getQuestions().get(0);
		question.getResponse().clear();
		boolean deny=false;			
		List<Long> answerIds = new ArrayList<Long>();
		List<Short> ranks = new ArrayList<Short>();
		// Answer ids and ranks are parallel lists over all answers, from the ranks the adapter
		// keeps. On a required blank the loop stops, the partial lists are still stored and false
		// is returned.
		for (int i = 0; i < adapter.getCount(); i++) {
			Answer answer = adapter.getItem(i);
			answerIds.add(answer.getId());
			String str = adapter.ranks[i] > 0 ? String.valueOf(adapter.ranks[i]) : "";
			if(section.isRequired() && (str == null || str.equals(""))){				
				deny = true;
				break;
			} else if(str != null && !str.equals("")){
				// parseShort throws on non-numeric text. The watcher only leaves values from 1 to
				// n in the fields.
				ranks.add(Short.parseShort(str));	
			} else {
				ranks.add((short)0);
			}
		}
		question.getResponse().setAnswerIds(answerIds);
		question.getResponse().setRanks(ranks);
		return !deny;
	}
	
	private class RankedOrderAdapter extends ArrayAdapter<Answer> {
		private LayoutInflater inflater;
		private int[] ranks;
		private Section section;

		protected RankedOrderAdapter(Context context, Section section, Answer[] answers) {
			super(context, R.layout.ranked_order_item, R.id.textItem, answers);
			inflater = LayoutInflater.from(context);
			ranks = new int[answers.length];
			for (int i = 0; i < ranks.length; i++) {
				try{
					 // Ranks start from the response captured in load, by position. A missing list
					 // or index becomes 0, meaning unranked.
					 ranks[i] = response.getRanks().get(i);
				} catch (Exception e){
					ranks[i] = 0;
				}
			}
			this.section = section;
		}

		/**
		 * Keeps the rank typed into its row under the answer the row shows, so it outlives the
		 * row being scrolled away or reused.
		 */
		private class ViewHolder implements TextWatcher {
			TextView textItem;
			EditText rank;
			int position;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					ranks[position] = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
					ranks[position] = 0;
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Answer a = getItem(position);
			int rank = ranks[position];

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ranked_order_item, null);
				holder = new ViewHolder();
				holder.textItem = (TextView) convertView.findViewById(R.id.textItem);
				holder.rank = (EditText) convertView.findViewById(R.id.editRank);
				holder.rank.addTextChangedListener(holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textItem.setText(a.getText());
			holder.position = position;
			// One watcher instance serves every row. It relies on lastPosition to tell which row
			// is being edited, so it is off while the row is filled and added once per row.
			holder.rank.removeTextChangedListener(textWatcher);
			holder.rank.setText(rank > 0 ? String.valueOf(rank) : "");
			holder.rank.addTextChangedListener(textWatcher);
			holder.rank.setOnTouchListener(touchListener);
			return convertView;
		}
	}

}
