package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

/**
 * Shows a 0–10 score for the section's first question on a 0–100 slider, with an image for the
 * current score.
 */
public class NpsQuestion implements ISurveyUI, SeekBar.OnSeekBarChangeListener {

	/**
	 * Slider positions map to scores by integer division. For example, 0–9 gives 0 and 95 gives 9,
	 * while only 100 gives 10.
	 */
	private static final int MAX_SLIDER_VALUE = 100;
	private SeekBar slider;
	private ImageView npsImgAnswer;
	private Section curSection;
	private int[] answerImages;
	private boolean isSliderChanged = false;
	
	public NpsQuestion() {
		//Initialise the answer images
		initAnswerImages();
	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		// A new view is inflated on every load, so slider and image fields always point to the
		// latest view.
		View view = LayoutInflater.from(context).inflate(R.layout.survey_nps, null);
		TextView npsQuestion = (TextView) view.findViewById(R.id.npsQuestion);
		TextView leftAnchor = (TextView) view.findViewById(R.id.npsLeftAnchor);
		TextView rightAnchor = (TextView) view.findViewById(R.id.npsRightAnchor);
		npsImgAnswer = (ImageView) view.findViewById(R.id.npsImgAnswer);

		slider = (SeekBar) view.findViewById(R.id.npsSeekBar);
		// The listener is attached before the restore below, so a restored value also sets
		// isSliderChanged.
		slider.setOnSeekBarChangeListener(this);
		slider.setMax(MAX_SLIDER_VALUE);

		curSection = section;
		Question curQuestion = curSection.getQuestions().get(0);

		// Get the current value/position of the slider and set it
		if (curQuestion.getResponse() != null) {
			if (curQuestion.getResponse().getAnswerIds() != null
					&& curQuestion.getResponse().getAnswerIds().size() > 0) {
				long ansId = curQuestion.getResponse().getAnswerIds().get(0);
				// Find the value of the current selection and set it on the slider
				for (int i = 0; i < curQuestion.getAnswers().size(); i++) {
					if (ansId == curQuestion.getAnswers().get(i).getId()) {
						// Answer index i is placed at progress i*10, so index 7 goes to 70 and
						// reads back as score 7.
						slider.setProgress((i * MAX_SLIDER_VALUE) / 10);
						break;
					}
				}
			}
		}

		npsQuestion.setText(curQuestion.getQuestionText());
		leftAnchor.setText(curSection.getLeftAnchor());
		rightAnchor.setText(curSection.getRightAnchor());
		return view;
	}

	@Override
	public boolean save(Section section) throws Exception {
		// Make a new response object
		if(isSliderChanged){
			int progress = ((slider.getProgress() * 10)/MAX_SLIDER_VALUE);			
			if(progress >= 0 && progress <= 10){
				//Convert the slider into  value
				Response res = new Response();
				List<Long> ansIds = new ArrayList<Long>();
				Question curQuestion = section.getQuestions().get(0);
				// The score is used as the answer index, so score 10 needs at least 11 answers.
				long ansId = curQuestion.getAnswers().get(progress).getId();				
				ansIds.add(ansId);
				res.setAnswerIds(ansIds);
				// Save the response in the current question
				curQuestion.setResponse(res);
			}
		}
		return true;
	}

	/**
	 * @param seekBar
	 *            The slider whose progress has changed
	 * @param percent_progress
	 *            The new position of the slider
	 * @param fromUser
	 *            If the position change was made due to a human touching the
	 *            slider this is set to true. False if the change was cause by
	 *            the application using
	 *            {@link android.widget.AbsSeekBar#setProgress(int) setProgress}
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int percent_progress, boolean fromUser) {
		/**
		 * Adjust the position of the slider
		 * Fit the new position within the 0 to 10 range and display the corresponding image
		 * */
		isSliderChanged = true;
		// Uses the same bucket mapping as save, so the image shown always matches the score that
		// gets stored.
		int progress  = ((percent_progress * 10)/MAX_SLIDER_VALUE);			
		if(progress >= 0 && progress <= 10){
			npsImgAnswer.setImageResource(answerImages[progress]);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void initAnswerImages(){
		// The array index equals the score, giving 11 entries for 0..10.
		answerImages = new int[] {
				R.drawable.num_0,
				R.drawable.num_1,
				R.drawable.num_2,
				R.drawable.num_3,
				R.drawable.num_4,
				R.drawable.num_5,
				R.drawable.num_6,				
				R.drawable.num_7,
				R.drawable.num_8,
				R.drawable.num_9,
				R.drawable.num_10
		};
	}
}
