package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import kankan.wheel.R;

import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;

/**
 * Used to display a question of type Upload file from Device.
 * 
 */
public class FileUpload implements ISurveyUI, View.OnClickListener {

	/* PRIVATE VARIABLES */

	protected static final int CAPTURE = 1; // 1 = Capture picture
	/**
	 * These values also serve as startActivityForResult request codes, and parseData branches on
	 * them.
	 */
	protected static final int CHOOSE = 2; // 2 = Choose picture
	/**
	 * This class never changes the value. Only subclasses set it, before the chooser starts.
	 */
	protected int captureType = CAPTURE;

	private View view;
	protected StringBuilder base64Content;
	protected Uri contentUri;
	
	protected TakeSurvey activity;
	
	// UI Elements
	protected ViewGroup filePreview;
	protected Button btnBrowse;
	protected Button btnCapture;
	protected TextView txtFileLoaded;
	protected TextView instruction;
	
	private Section curSection;

	/**
	 * The layout is inflated once with no parent, so every load returns the same view. Subclasses
	 * put their own preview into filePreview.
	 */
	public FileUpload(TakeSurvey activity) {
		this.activity = activity;
		
		view = LayoutInflater.from(activity).inflate(R.layout.survey_file_upload, null, false);
		filePreview = (ViewGroup) view.findViewById(R.id.filePreview);
		txtFileLoaded = (TextView) view.findViewById(R.id.txtFileLoaded);
		instruction = (TextView) view.findViewById(R.id.fileUploadQuestion);
		
		btnBrowse = (Button) view.findViewById(R.id.btnBrowse);
		btnCapture = (Button) view.findViewById(R.id.btnCapture);
		
		btnBrowse.setOnClickListener(this);
		btnCapture.setOnClickListener(this);
	}
	
	/**
	 * Loads the survey question into the specified container.
	 * 
	 * @param parent
	 *            The container to load the view into.
	 * @param context
	 *            The context to load the UI from.
	 * @param section
	 *            The section to load into the UI
	 */
	public View load(ViewGroup parent, Context context, final Survey survey,
			Section section) {
		
		instruction.setText(section.getQuestions().get(0)
				.getQuestionText());
		
		String answer = section.getQuestions().get(0).getResponse().getContentUri();
		
		// A missing or empty saved URI leaves contentUri and the preview as they were.
		if (answer != null && answer.length() > 0) {
			contentUri = Uri.parse(answer);
			
			filePreview.setVisibility(View.VISIBLE);
			
		}
		
		// Kept so a result arriving in parseData can be written to the response straight away.
		curSection = section;
		
		return view;
	}

	/**
	 * Responsible for saving the question
	 * 
	 * @param section
	 *            The section whose responses should get saved.
	 * @return True if all required fields were filled; otherwise false.
	 */
	public boolean save(Section section) throws Exception {
		// If the section is not required and there is no file, this returns true and stores
		// nothing.
		if (contentUri != null) {
			section.getQuestions().get(0).getResponse()
					.setContentUri(contentUri.toString());
		} else if (section.isRequired()) {
			// Nothing detected here!
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		Intent intentBrowseFiles = null;
		
		if (view == btnBrowse) {
			intentBrowseFiles = createChooserIntent(CHOOSE);
		} else if (view == btnCapture) {
			intentBrowseFiles = createChooserIntent(CAPTURE);
		}
		
		if (intentBrowseFiles != null) {
			// The request code is captureType, not the button that was pressed. Subclasses set it
			// in onClick before calling here.
			activity.startActivityForResult(Intent.createChooser(intentBrowseFiles,
					"Pick file from"), captureType);
		}
	}
	
	
	/**
	 * The default accepts any openable type and ignores source. Subclasses narrow the MIME type.
	 */
	public Intent createChooserIntent(int source) {
		Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);	
		intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
		intentBrowseFiles.setType("*/*");
		
		return intentBrowseFiles;
	}
	
	public void setBase64Audio(String base64Audio) {
		base64Content = new StringBuilder(base64Audio);
	}

	public StringBuilder getBase64Audio() {
		return base64Content;
	}



	/**
	 * For CAPTURE, data must be non-null and its URI is stored. For CHOOSE, data is not read and
	 * the URI already in contentUri is used.
	 */
	public void parseData(Intent data, int captureType) {
		if (captureType == CAPTURE) {
			Uri uriFile = data.getData();
			
			contentUri = uriFile;
			
			if (contentUri != null && curSection != null) {
				curSection.getQuestions().get(0).getResponse().setContentUri(contentUri.toString());
			}
			
			fileLoaded(uriFile);
		} else if (captureType == CHOOSE) {
			fileLoaded(contentUri);
		}
		
		
	}
	
	/**
	 * Subclasses override this to fill their preview and call through to keep the visibility
	 * change.
	 */
	public void fileLoaded(Uri fileUri) {
		filePreview.setVisibility(View.VISIBLE);
	}

}
