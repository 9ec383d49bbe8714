package net.welnebex.android.ui.survey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import kankan.wheel.R;

import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

/**
 * Used to display a question of type Ethnography Question.
 * This question type shows a photo encoded as a Base64 string
 * and stores that string in the response object.
 */
public class EthnographyQuestion implements ISurveyUI {

	/* PRIVATE VARIABLES */
	private View view;
	/**
	 * Base64 text of the photo. It stays null until a photo is set or a saved one is loaded.
	 */
	private String base64Photo = null;
	
	/* PROPERTY ACCESSORS */
	public String getBase64Photo() {
		return base64Photo;
	}

	public void setBase64Photo(String base64Photo) {
		this.base64Photo = base64Photo;
	}
	/** END -- PROPERTY ACCESSORS */

	public View load(ViewGroup parent, Context context, final Survey survey, Section section) {
		if (view == null){
		    view = LayoutInflater.from(context).inflate(R.layout.survey_ethno, parent, false);
		}
		
		// Load the question
		TextView instruction = (TextView) view.findViewById(R.id.surveyQuestion);
		instruction.setText(section.getQuestions().get(0).getQuestionText());
		
		// Load the previously selected photo
		base64Photo = section.getQuestions().get(0).getResponse().getText();
		// A stored photo is decoded straight into the preview. If the bytes are not an image,
		// decodeByteArray returns null and the preview shows nothing.
		if (base64Photo != null){
		    byte[] byteBmp = Base64.decode(base64Photo, Base64.DEFAULT);
		    Bitmap previewBmp = BitmapFactory.decodeByteArray(byteBmp, 0, byteBmp.length);
		    ImageView vw = (ImageView) view.findViewById(R.id.previewImgVw);
		    vw.setImageBitmap(previewBmp);
		}
		
		return view;
	}

	public boolean save(Section section) {
		boolean result = true;
		
		// If the section is required and the photo is null or empty, save fails and the stored
		// response is left unchanged. Otherwise the string is written, even when it is null.
		if (section.isRequired() && (base64Photo == null || base64Photo.equals("")))
		{
		    result = false;
		} else {
		    section.getQuestions().get(0).getResponse().setText(base64Photo);
		}
		
		return result;
	}
}
