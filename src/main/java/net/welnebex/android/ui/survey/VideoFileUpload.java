/*
 * Video form of the inherited file-upload question. It replaces the base class's preview area with
 * a video view, relabels the inherited controls and plays either the saved video or a newly chosen
 * one. The play, pause and stop buttons are handled here, and every other click goes to the base
 * class. createChooserIntent builds the picker or camera intent for each source.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;

public class VideoFileUpload extends FileUpload {

	private ImageButton stop;
	private ImageButton play;
	private ImageButton pause;
	private VideoView videoPreview;
	private View preview;
	
	public VideoFileUpload(TakeSurvey activity) {
		super(activity);

		// The video view takes the generic preview's place, as the audio controls do.
		videoPreview = (VideoView) LayoutInflater.from(activity).inflate(R.layout.survey_video_preview, filePreview, false);
		// Clearing the preview container first leaves the video view as its only child.
		filePreview.removeAllViews();
		filePreview.addView(videoPreview);
	}

	@Override
	public void onClick(View v) {
		if (v == play) {
			// Each play attaches a new controller and resets the URI to the inherited contentUri,
			// so playback begins again from the current file.
			MediaController mediaController = new MediaController(activity);
			videoPreview.setMediaController(mediaController);
			videoPreview.setVideoURI(contentUri);
			videoPreview.requestFocus();
			videoPreview.start();
		}
		else if (v == pause) {
			videoPreview.pause();
		}
		else if (v == stop) {
			videoPreview.pause();
		}
		else {
			//super takes care of the other buttons
			super.onClick(v);
		}
	}
	
	/**
	 * Relabels the inherited browse and capture controls and makes capture visible before the base
	 * class builds the rest. The section's saved video, if any, starts in the preview.
	 */
	public View load(ViewGroup vg, Context context, Survey s, Section sec) {
		btnBrowse.setText("Choose video file");
		txtFileLoaded.setText("Video file loaded");
		btnCapture.setText("Capture video");
		btnCapture.setVisibility(View.VISIBLE);
    	String saved = sec.getQuestions().get(0).getResponse().getContentUri();
    	// A null or empty saved string becomes a null URI instead of being parsed.
    	Uri myUri = Utils.stringIsNullOrEmpty(saved) ? null : Uri.parse(saved);
    	MediaController mediaController = new MediaController(activity);
		mediaController.setAnchorView(filePreview);
		videoPreview.setMediaController(mediaController);
		videoPreview.setVideoURI(myUri);
		videoPreview.requestFocus();
		videoPreview.start();
		
		return super.load(vg, context, s, sec);
	}
	
	@Override
	public void fileLoaded(Uri uri) {
		MediaController mediaController = new MediaController(activity);
		mediaController.setAnchorView(filePreview);
		videoPreview.setMediaController(mediaController);
		videoPreview.setVideoURI(uri);
		videoPreview.requestFocus();
		videoPreview.start();
		
		// Playback is started before the base class handles the loaded file.
		super.fileLoaded(uri);
	}
	
	@Override
	public Intent createChooserIntent(int source) {
		Intent mediaIntent = null;
		// Browsing asks for openable content limited to the video MIME type.
		if (source == CHOOSE) {
			mediaIntent = new Intent(Intent.ACTION_GET_CONTENT); //for browsing files
			mediaIntent.addCategory(Intent.CATEGORY_OPENABLE);
			mediaIntent.setType("video/*");
		} 
		else if (source == CAPTURE) {
			mediaIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE); //video capture
		}
		// Any source other than CHOOSE or CAPTURE returns null.
		return mediaIntent;
	}

}
