/*
 * Lets a survey answer be an audio file and plays it, built on the shared file-upload view: the
 * constructor puts play, pause and stop buttons in the preview area, load sets the labels, and the
 * picker only offers audio. Playback is handed to the activity.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import kankan.wheel.R;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;

public class AudioFileUpload extends FileUpload {
	
	private View preview;
	private ImageButton play, pause, stop;

	public AudioFileUpload(TakeSurvey activity) {
		super(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);

		// Inflated against the preview container to get its layout parameters but not attached, so
		// the old preview content can be cleared before this one is added.
		preview = inflater.inflate(R.layout.survey_audio_preview, filePreview, false);
		
		play = (ImageButton) preview.findViewById(R.id.btnPlayAudio);
		pause = (ImageButton) preview.findViewById(R.id.btnPauseAudio);
		stop = (ImageButton) preview.findViewById(R.id.btnStopAudio);
		
		play.setOnClickListener(this);
		pause.setOnClickListener(this);
		stop.setOnClickListener(this);

		filePreview.removeAllViews();
		filePreview.addView(preview);

	}


	@Override
	public void onClick(View view) {
		if (view == play) {
			// The first play starts from the chosen content URI and does nothing while none is
			// chosen; later presses set the path again and resume.
			if (!activity.isAudioStarted()) {
				if (contentUri != null) {
					activity.startAudio(contentUri.toString());
				}
			} else {
				activity.setAudioPath(contentUri.toString());
				activity.resumeAudio();
			}
		} else if (view == pause) {
			activity.pauseAudio();
		} else if (view == stop) {
			activity.stopAudio();
		} else {
			// Browse and capture clicks go to the base handler, which launches the picker.
			super.onClick(view);
		}
	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		
		btnBrowse.setText("Choose audio file");
		txtFileLoaded.setText("Audio file loaded");
		
		return super.load(parent, context, survey, section);
	}

	

	@Override
	public Intent createChooserIntent(int source) {
		Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
		intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
		intentBrowseFiles.setType("audio/*");
		return intentBrowseFiles;
	}
	
	
	
	
}
