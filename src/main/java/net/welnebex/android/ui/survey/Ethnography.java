/*
 * Lets a survey answer be a picture, picked from the device or taken with the camera, and shows it
 * in an image preview placed in the shared file-upload view. The click handler sets the request
 * code, the intent builder picks the source, and the loaded URI is shown when a result arrives.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.R;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;

public class Ethnography extends FileUpload {
	
	private View preview;
	private ImageView ethnoPreview;

	public Ethnography(TakeSurvey activity) {
		super(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);

		preview = inflater.inflate(R.layout.survey_ethnography_preview, filePreview, false);
		ethnoPreview = (ImageView) preview.findViewById(R.id.ethnoPreview);
		filePreview.removeAllViews();
		filePreview.addView(preview);

	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		btnBrowse.setText("Choose picture");
		btnCapture.setText("Capture picture");
		btnCapture.setVisibility(View.VISIBLE);
		txtFileLoaded.setText("Audio file loaded");
		return super.load(parent, context, survey, section);
	}

	

	@Override
	public Intent createChooserIntent(int source) {
		Intent intentBrowseFiles = null;
		
		if (source == CHOOSE) {
			intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
			intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
			intentBrowseFiles.setType("image/*");
		} else {
			// The camera writes to a new file in external storage named from the current time,
			// e.g. 1000 ms gives Welnebex1000.jpg. Its URI is kept in contentUri before launch,
			// since parseData for CHOOSE reads that field instead of the returned data.
			intentBrowseFiles = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			Date d = Calendar.getInstance().getTime();
			String outputFileName = String.format("Welnebex%d.jpg", d.getTime());
			File photo = new File(Environment.getExternalStorageDirectory() + File.separator + outputFileName);
			
			Uri photoURI = Uri.fromFile(photo);
			intentBrowseFiles.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			
			contentUri = photoURI;
		}
		
		return intentBrowseFiles;
	}
	
	@Override
	public void onClick(View view) {
		// Set before the base handler runs, which passes captureType as the request code: browse
		// uses CAPTURE, read from the returned data, and capture uses CHOOSE.
		if (view == btnBrowse) {
			captureType = CAPTURE;	
		} else if (view == btnCapture) {
			captureType = CHOOSE;	
		}
		
		super.onClick(view);
	}
	
	@Override
	public void fileLoaded(Uri fileUri) {
		if (fileUri != null) {
			ethnoPreview.setImageURI(fileUri);
		}
		
		super.fileLoaded(fileUri);
	}
	
	
}
