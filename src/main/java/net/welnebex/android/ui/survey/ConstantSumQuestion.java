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
 * @description Used to capture responses to questions of type Constant Sum.
 */
public class ConstantSumQuestion implements ISurveyUI {

	/* PRIVATE VARIABLES */
	private View view;
	private List<Answer> answers;
	private Response response;
	private RankedOrderAdapter adapter;
	private ListView listView;
	private Context context;

	
	/**
	 * Checks each edit as it happens. A value outside 0..100, or one that makes all rows together
	 * exceed 100, shows a toast and is cleared.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Sums the values the adapter keeps for every row, shown or not, with blank rows counted
		// as zero. For example, 40, 35 and 30 give 105, so this returns false. Any failure while
		// reading rows is printed and the partial sum is kept.
		private boolean isLesThan100(int current){
			Integer sum = 0;
			try {
				for (int i = 0; i < answers.size(); i++) {
					if (adapter.ranks[i] > 0) {
						sum += adapter.ranks[i];
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			if(sum > 100){
				return false;
			}
			else{
				return true;
			}
		}
		public void afterTextChanged(Editable s) {
			try {
				answers.size();
				int current = Integer.parseInt(s.toString());

				if (current > 100 || current < 0 || !isLesThan100(current)) {
					
					
					Toast.makeText(context,R.string.error_constant_sum,Toast.LENGTH_SHORT).show();

					// Clearing fires this watcher again with empty text. Parsing "" throws and is
					// caught, so the clear does not repeat itself.
					s.clear();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Posts requestFocus to run after the list has handled the touch. Returning false lets the
	 * normal touch handling still run.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			v.post(new Runnable() {
				public void run() {
					v.requestFocus();

				}
			});
			return false;
		}

	};

	/**
	 * Only the first question of the section is shown. Its answers become list rows, and the
	 * adapter fills in saved ranks.
	 */
	public View load(ViewGroup parent, Context context, final Survey survey,
			Section section) {
		this.context = context;
		// Load the set of answers from the section
		this.answers = section.getQuestions().get(0).getAnswers();

		// Load the existing response to the question (if it exists)
		this.response = section.getQuestions().get(0).getResponse();
		// Inflated once and reused on later loads; only the contents are refreshed.
		if (view == null) {
			// Inflate the view
			final LayoutInflater inflater = LayoutInflater.from(context);

			view = inflater
					.inflate(R.layout.survey_constantsum, parent, false);
		}

		// Set the question
		TextView questionTextView = (TextView) view
				.findViewById(R.id.surveyQuestion);
		questionTextView.setText(section.getQuestions().get(0).getQuestionText());

		// Display the list of answers
		listView = (ListView) view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		Question q = section.getQuestions().get(0);
		final List<Answer> answers = q.getAnswers();
		Answer[] answersArray = new Answer[answers.size()];
		answers.toArray(answersArray);

		// Use the modified ranked order adapter. This adapter accepts the
		// section so we can match up saved responses.

		adapter = new RankedOrderAdapter(context, section, answersArray);
		listView.setAdapter(adapter);

		return view;
	}

	public boolean save(Section section) throws Exception {

		ListView lv = (ListView) view.findViewById(R.id.answerListView);
		RankedOrderAdapter adapter = (RankedOrderAdapter) lv.getAdapter();

		Utils.hideSoftKeyboard(lv);

		Question question = section.getQuestions().get(0);
		// The response is cleared before the sum is checked, so a save that throws leaves it
		// empty.
		question.getResponse().clear(); // clear the existing response(s)

		/*
		 * For each item in the list, we'll iterate through and get the answers
		 * and their ordering
		 */
		boolean deny = false;
		List<Long> answerIds = new ArrayList<Long>();
		List<Short> ranks = new ArrayList<Short>();

		Integer sum = 0;

		// Every answer is read, with the value the adapter keeps for it; -1 is a blank row.
		for (int i = 0; i < adapter.getCount(); i++) {
			// For each answer item, find its respective answer row
			Answer answer = adapter.getItem(i);

			answerIds.add(answer.getId());

			String str = adapter.ranks[i] >= 0 ? String.valueOf(adapter.ranks[i]) : "";

			// In a required section, the first blank field ends the loop. The sum check below
			// still runs on the rows read so far.
			if (section.isRequired() && (str == null || str.equals(""))) {
				deny = true;
				break;
			}

			if (str != null && !str.equals("")) {

				ranks.add(Short.parseShort(str));
				sum += Short.parseShort(str);
			} else {
				ranks.add((short) 0);
			}
		}

		// The total must be exactly 100 whether or not the section is required. For example, 50,
		// 30 and 20 pass, but 50 and 30 with a blank third throws. The toast is shown before
		// throwing so the user sees why.
		if (sum != 100) {
			Toast.makeText(context, R.string.error_constant_sum,
					Toast.LENGTH_LONG).show();
			throw new Exception(
					"Constant sum ratios do not make up exactly 100 points");

		}
		
		/*
		 * Set the selected IDs for the response.
		 */
		question.getResponse().setAnswerIds(answerIds);

		// Set the ranks
		question.getResponse().setRanks(ranks);

		// Reaching here with deny set means the rows read before the blank already summed to 100.
		return !deny;
	}

	public boolean needsScrollingContainer() {
		return false;
	}

	/**
	 * @description Adapter to handle the common functionality with Ranked-Order
	 *              (constant sum)
	 */
	private class RankedOrderAdapter extends ArrayAdapter<Answer> {

		private int ranks[];
		private LayoutInflater inflater;
		private Section section;

		protected RankedOrderAdapter(Context context, Section section,
				Answer answers[]) {

			super(context, R.layout.ranked_order_item, R.id.textItem, answers);
			inflater = LayoutInflater.from(context);
			ranks = new int[answers.length];
			for (int i = 0; i < ranks.length; i++) {
				// Get the rank (if it exists) from the response at this position. A missing
				// response or index, or a saved 0, starts blank (-1).
				try {
					ranks[i] = response.getRanks().get(i) > 0 ? response.getRanks().get(i) : -1;
				} catch (Exception ex) {
					ranks[i] = -1;
				}
			}
			this.section = section;
		}

		/**
		 * The row shows the value kept for its position, and its own watcher keeps what is typed.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Answer answer = getItem(position);
			int rank = ranks[position];

			// ViewHolder technique.
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.constant_sum_item, null);

				holder = new ViewHolder();
				holder.textItem = (TextView) convertView
						.findViewById(R.id.textItem);
				holder.rank = (EditText) convertView
						.findViewById(R.id.editRank);
				holder.rank.addTextChangedListener(holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.textItem.setText(answer.getText());

			// The check is off while a reused row is filled, and added once per row.
			holder.position = position;
			holder.rank.removeTextChangedListener(textWatcher);
			holder.rank.setText(rank >= 0 ? String.valueOf(rank) : "");
			holder.rank.addTextChangedListener(textWatcher);
			holder.rank.setOnTouchListener(touchListener);
			return convertView;
		}

		/**
		 * Keeps the value typed into its row under the answer the row shows; blank is -1.
		 */
		private class ViewHolder implements TextWatcher {
			TextView textItem;
			EditText rank;
			int position;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				try {
					ranks[position] = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
					ranks[position] = -1;
				}
			}
		}
	}
}
