/*
 * Runs a survey one section at a time on this screen, using a next action in the action bar and
 * the back key. onCreate fetches the Survey from WelneBex's intent parameter store, starts the
 * logic engine if the survey has logic, and shows the first section. showUIForSection picks or
 * reuses an ISurveyUI editor for the section's type. onNextButton saves the editor's answers,
 * submits the section as partial, and either moves on (possibly to a section the script chooses)
 * or submits the whole survey through save. Location fixes, camera and file results, and audio
 * playback feed the current editor and the final submission.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import kankan.wheel.R;

import net.welnebex.ResourceFinder;
import net.welnebex.android.ImageCache;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.service.AudioPlayer;
import net.welnebex.android.service.ILocationParticipant;
import net.welnebex.android.service.LocationReceiver;
import net.welnebex.android.service.NotifySurveyStartedTask;
import net.welnebex.android.service.RhinoJavaScript;
import net.welnebex.android.service.SubmitSurveyAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.survey.AudioFileUpload;
import net.welnebex.android.ui.survey.ConstantSumQuestion;
import net.welnebex.android.ui.survey.DescriptionQuestion;
import net.welnebex.android.ui.survey.Ethnography;
import net.welnebex.android.ui.survey.EthnographyQuestion;
import net.welnebex.android.ui.survey.FileUpload;
import net.welnebex.android.ui.survey.FreeFormQuestion;
import net.welnebex.android.ui.survey.ISurveyUI;
import net.welnebex.android.ui.survey.MatrixQuestion;
import net.welnebex.android.ui.survey.NotSupportedQuestion;
import net.welnebex.android.ui.survey.NpsQuestion;
import net.welnebex.android.ui.survey.RankedOrderQuestion;
import net.welnebex.android.ui.survey.SelectManyQuestion;
import net.welnebex.android.ui.survey.SelectOneQuestion;
import net.welnebex.android.ui.widgets.LinearLayoutEx;
import net.welnebex.android.ui.widgets.ScrollViewEx;

/**
 * Listens for submit task completion, the logo download and location fixes, and hosts audio
 * playback for the editors.
 */
public class TakeSurvey extends WelneBexActivity 
	implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>, ImageCache.ImageDownloadCompletedListener, ILocationParticipant {
	private Survey survey;
	/**
	 * Index into survey.getSections() of the section on screen; only showUIForSection changes it,
	 * after the editor has loaded.
	 */
	private int currentSectionIndex = 0;
	private ISurveyUI currentEditor;
	/**
	 * Editors cached by section type, so returning to a type reuses the same instance; type L
	 * editors are never cached.
	 */
	private HashMap<String, ISurveyUI> surveyUIMap = new HashMap<String, ISurveyUI>();
	private ActionBar actionBar;
	private NotifySurveyStartedTask surveyStartedAsyncTask;
	/**
	 * The full submit; non-null while it runs, which stops save from starting a second one, and
	 * cleared in asyncTaskCompleted.
	 */
	private SubmitSurveyAsyncTask asyncTask;
	/**
	 * Latest upload-style editor created for a type L section; onActivityResult passes picked
	 * files and pictures to it.
	 */
	private FileUpload uploadEditor;
	/**
	 * Created only when the survey has logic; onNextButton and the preprocessor step in
	 * showUIForSection call it.
	 */
	private RhinoJavaScript jsEngine;
	private ImageCache imageCache;
	/**
	 * Target file of the camera capture, kept in the instance state so onActivityResult can still
	 * read it.
	 */
	private Uri photoURI; 
	private AudioPlayer audioPlayerTask;
	/**
	 * Editor of the latest camera-photo section; an IMAGE_CAPTURED result writes the encoded photo
	 * into it.
	 */
	private EthnographyQuestion ethnoEditor;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them.
     */
    public static final int PICK_FILE = 1;
    public static final int TAKE_PICTURE = 2;
    public static final  int IMAGE_CAPTURED = 35;
    private static final String TAG = "TakeSurvey";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// The key into WelneBex's intent parameter store. onPause writes the survey back under
		// the same key, or removes it when finishing.
		String key = getIntent().getExtras().getString("survey");
		survey = (Survey)WelneBex.getIntentParameter(key);
        
    	// A failing logic setup is only printed, and the survey is still shown.
    	if (survey.hasLogic()) {
    		jsEngine = new RhinoJavaScript();
    		try {
				jsEngine.surveyInit(survey.getLogic());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
    	}
		
		setContentView(R.layout.take_survey);
		
		ImageButton infoimage = (ImageButton) findViewById(R.id.infoimage);		
		infoimage.setImageResource(ResourceFinder.getResourceId(this,
				net.welnebex.android.ui.campusu.R.drawable.class, "logo"));
		
		TextView ssdotcom = (TextView) findViewById(R.id.ssdotcom);
		ssdotcom.setText(ResourceFinder.getResourceId(this,
				net.welnebex.android.ui.campusu.R.string.class, "companyName"));	

		// Both containers start hidden; showUIForSection makes the scrolling one visible once an
		// editor has loaded.
		scrollingContainer = (ScrollViewEx)findViewById(R.id.scrollingSurveyUIContainer);
		nonscrollingContainer = (LinearLayoutEx)findViewById(R.id.nonScrollingSurveyUIContainer);
		scrollingContainer.setVisibility(View.GONE);
		nonscrollingContainer.setVisibility(View.GONE);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		
		// The logo downloads in the background, and imageDownloaded puts it into brandIcon.
		imageCache = new ImageCache(this);

		String url = survey.getLogoURL();
		if (!(Utils.stringIsNullOrEmpty(url))) imageCache.startDownload(survey.getLogoURL(), 0);
		
        // The next action casts its tag to TakeSurvey and calls onNextButton.
        actionBar.addAction(new WelneBexAction(this, R.drawable.next_arrow) {
			@Override
			public void performAction(View view) {
				final TakeSurvey takeSurveyActivity = (TakeSurvey) getTag();
				takeSurveyActivity.onNextButton();
			}});

        // currentSectionIndex is still 0 here, so the first section is shown.
        showUIForSection(currentSectionIndex);
        
        // Tells the server in the background that the survey started; onDestroy cancels this task.
        surveyStartedAsyncTask = new NotifySurveyStartedTask(this);
        surveyStartedAsyncTask.execute(survey);
	}

	/**
	 * Submits the whole survey once, with the user's location attached. It uses the latest fix
	 * from onLocationUpdate. Without a fix, it asks LocationManager for the best enabled provider
	 * with no accuracy requirement and no cost, falls back to GPS when none is named, and takes
	 * that provider's last known location, which can still be null.
	 */
	private void save() {
		final User curUser = WelneBex.UM.getCurrentUser();
        if (receivedLocation == null) {
        	// no fix received yet, so fall back to the last known location
            LocationManager lm = (LocationManager) this.getSystemService(LOCATION_SERVICE);
    		Criteria crit = new Criteria();
    		crit.setAccuracy(Criteria.NO_REQUIREMENT);
    		crit.setCostAllowed(false);
    		try {
    			String provider = LocationManager.GPS_PROVIDER; 
    			String bestProvider = lm.getBestProvider(crit, true);
    			if (bestProvider != null && !"".equals(bestProvider)) {
    				provider = bestProvider;
    			}
    			this.receivedLocation = lm.getLastKnownLocation(provider);
    		} catch (Exception ignored) {
    			// this is just a last ditch attempt to get location. if it didn't work, there's nothing to do anyway
    		}
        }
		curUser.setLocation(receivedLocation);
		// A running submit is not repeated, so several taps on next in the last section start only
		// one task.
		if (asyncTask==null) {
			asyncTask = new SubmitSurveyAsyncTask(this, this);
			asyncTask.setIsActive(isActive);
			asyncTask.execute(survey);
		}
	}

	/**
	 * Sends the survey with the current section index as a partial submission. This task is not
	 * kept, so onDestroy does not cancel it and asyncTaskCompleted does not match it.
	 */
	private void submitPartial() {
		SubmitSurveyAsyncTask asyncTaskPartialSubmit = new SubmitSurveyAsyncTask(this, this);
		// Marked inactive, unlike the full submit in save.
		asyncTaskPartialSubmit.setIsActive(false);
		asyncTaskPartialSubmit.execute(survey, currentSectionIndex);
	}

	/**
	 * Saves the current editor's answers into the shown section. An unanswered section shows a
	 * toast and stays on screen, and an exception stops here. On the last section save runs;
	 * otherwise the section is partly submitted and the next one is chosen.
	 */
	private void onNextButton() {
		Section section = survey.getSections().get(currentSectionIndex);
		try{
			if (!currentEditor.save(section.getSectionToShow())){
				 Toast.makeText(this, R.string.error_section_not_answered, Toast.LENGTH_SHORT).show();  
				 return;
			}
			// getSectionToShow may return a randomized copy, so its answers are copied back into
			// the stored section.
			section.copyResponseFrom(section.getSectionToShow());
		} catch (Exception ex){
			ex.printStackTrace();
			return;
		}
        
 		if (isLast()) {
 			save();
 		} else {
 			Section curSection = survey.getSections().get(currentSectionIndex + 1); 		
 			submitPartial();
 			// Going forward, the next section's preprocessor must run again; the back key clears
 			// this flag.
 			curSection.setNeedToExecPreProc(true);
 			
           	if (!survey.hasLogic()) { 
           		showUIForSection(currentSectionIndex + 1);
     		} else {
     			// The script returns a 1-based section number: 3 becomes index 2. A result of 0 or
     			// less gives a negative index, which submits the survey and leaves the screen as
     			// it is, because showUIForSection ignores out-of-range indexes.
     			int nextSection = -1;
     			try{
     				nextSection = jsEngine.sectionInit(section.getLogic(), currentSectionIndex, survey.toString(), survey.getResponse().toString());
     				nextSection = nextSection - 1;
     				if (nextSection < 0) save();
     			} catch (Exception ex) {
     				ex.printStackTrace();
     				// If the script fails, the next section in order is shown.
     				nextSection = currentSectionIndex + 1;
     			} finally {
     				showUIForSection(nextSection);
     			}
     		}
 		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// terminate the asynctask if we're being destroyed
		if (asyncTask!=null) {
			asyncTask.cancelTask();
			asyncTask = null;
		}
		// terminate the image download cache householding
		if (imageCache!=null) {
			imageCache.cancelDownloads();
			imageCache = null;
		}
		
		if (surveyStartedAsyncTask!=null) {
			surveyStartedAsyncTask.cancelTask();
			surveyStartedAsyncTask = null;
		}
		LocationReceiver.stopService();
	}

	// shows the downloaded survey logo
	@Override
	public void imageDownloaded(String url, List<Long> indexes, Bitmap image) {
		ImageView iv = (ImageView)findViewById(R.id.brandIcon);
		iv.setImageBitmap(image);
	}
	
    /**
     * Shows the section at sectionIndex and makes it current; an out-of-range index, including the
     * -1 from logic, does nothing.
     */
    private void showUIForSection(int sectionIndex) {
    	if ((sectionIndex < 0)||(sectionIndex >= survey.getSections().size())) return;
		Section curSection = survey.getSections().get(sectionIndex);
		// A random section with a non-empty preprocessor, when flagged, gets a new randomized copy
		// built from the script's JSON; on failure, getSectionToShow returns what it did before.
		if (curSection.getPreprocessor() != null)
			if (!("".equals(curSection.getPreprocessor())))
				if (curSection.isRandom())
					if (curSection.needToExecPreProc()) {
						try{
	 						String preProcResult = jsEngine.execPreprocessor(curSection.getPreprocessor(), survey, curSection);
	 						Section newSection = new Section();
	 						newSection.fromJSON(preProcResult, "");
	 						curSection.setRandomizedSection(newSection);
		 				} catch (Exception ex) {
		 					ex.printStackTrace();
		 				}
					}
    	// Either the randomized copy or the section itself; this is the object the editor fills.
    	Section section = curSection.getSectionToShow();
		// The title shows a 1-based position: index 2 of 5 sections is formatted with 3 and 5.
		actionBar.setTitle(String.format(getString(R.string.survey_progress_format), sectionIndex + 1, survey.getSections().size()));

		ISurveyUI editor;
		if (surveyUIMap.containsKey(section.getType())) {
			// we got an editor of this type so reuse it
			editor = surveyUIMap.get(section.getType());
		} else {
			// we haven't seen this type yet so create an editor for it
			if (section.getType().equalsIgnoreCase("Q")) {
				editor = new DescriptionQuestion();
			} else if (section.getType().equalsIgnoreCase("U")) {
				editor = new SelectOneQuestion();
			} else if (section.getType().equalsIgnoreCase("M")) {
				editor = new SelectManyQuestion();
			} else if (section.getType().equalsIgnoreCase("T")) {
				editor = new FreeFormQuestion();
			} else if (section.getType().equalsIgnoreCase("B")) {
				editor = new MatrixQuestion();
			} else if (section.getType().equalsIgnoreCase("R")) {
				editor = new RankedOrderQuestion();
			} else if (section.getType().equalsIgnoreCase("S")) {
				editor = new ConstantSumQuestion();
			} else if (section.getType().equalsIgnoreCase("L")) {
				// Subtype "d" gets the audio upload, "B" the camera photo, kept in ethnoEditor, and
				// any other subtype Ethnography. The uploads are kept in uploadEditor for
				// onActivityResult.
				if (section.getSubtype().equalsIgnoreCase("d")) {
					uploadEditor = new AudioFileUpload(this);
					editor = uploadEditor;
				} else if (section.getSubtype().equals(Section.SECTION_SUBTYPE_ETHNOGRAPHY_PHOTO)) {
					ethnoEditor = new EthnographyQuestion();
					editor = ethnoEditor;
				} else {
					uploadEditor = new Ethnography(this);
					editor = uploadEditor;
				}
			} else if (section.getType().equalsIgnoreCase("N")) {
				editor = new NpsQuestion();
			}
			else {
				editor = new NotSupportedQuestion();
			}
			// if this is not an ethno question, save the UI object for subsequent calls
			if (!section.getType().equalsIgnoreCase("L"))
				surveyUIMap.put(section.getType(), editor);
		}
		// Only the scrolling container is used, but both are cleared so no earlier editor view
		// remains.
		scrollingContainer.removeAllViews();
		nonscrollingContainer.removeAllViews();

		lastContainedView = editor.load(scrollingContainer, this, survey, section);
		scrollingContainer.addView(lastContainedView);

		scrollingContainer.setVisibility(View.VISIBLE);
		nonscrollingContainer.setVisibility(View.GONE);
		scrollingContainer.resetNeedSurgery();
		
		Button btnTakePhoto;
		// Editors whose layout has a take-photo button get the camera click listener.
		btnTakePhoto = (Button) lastContainedView.findViewById(R.id.takePhotoBtn);
		if (btnTakePhoto!=null)
			btnTakePhoto.setOnClickListener(clickListener);
		
		// These are set last, so if load throws, the previous section stays current.
		currentEditor = editor;
		currentSectionIndex = sectionIndex;

    }
    
	private boolean isFirst() {
		return currentSectionIndex == 0;
	}

	private boolean isLast() {
		return currentSectionIndex == survey.getSections().size()-1;
	}

	/**
	 * The first press of back, not a repeat, returns to the previous section without rerunning its
	 * preprocessor, so its randomized order stays the same; on the first section the default back
	 * handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval;
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	    	retval = true;
	    	if (isFirst()) {
	    		// this is the first so fall through to the default onKeyDown behavior
	    		retval = super.onKeyDown(keyCode, event);
	    	} else {
				survey.getSections().get(currentSectionIndex - 1).setNeedToExecPreProc(false);
				showUIForSection(currentSectionIndex - 1);
			}
	    	
	    	return(retval);
	    }	
		
	    return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // The camera's file outlives a screen recreated while the camera app is open.
      savedInstanceState.putParcelable("photoURI", photoURI);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
      super.onRestoreInstanceState(savedInstanceState);
      photoURI = savedInstanceState.getParcelable("photoURI");
    }

	// keep the running submit task informed of whether this activity is active
	@Override
	protected void onResume() {
		super.onResume();
		if (asyncTask!=null) asyncTask.setIsActive(isActive);
		// Location polling restarts on every resume; onLocationUpdate stops it after the first
		// update.
		LocationReceiver.startService(this, this, false);
        // A player is fetched on every resume and onPause stops it, so the audio methods below
        // depend on onResume having run.
        audioPlayerTask = AudioPlayer.getPlayer(this);
	}
	

	public void startAudio(final String path) {
		audioPlayerTask.execute(path);
	}
	public boolean isAudioStarted(){
		return audioPlayerTask.isAudioStarted();
	}
	public void pauseAudio() {
		audioPlayerTask.pause();
	}
	public void resumeAudio() {
		audioPlayerTask.resume();
	}
	public void stopAudio() {
		audioPlayerTask.stop();
	}
	public void setAudioPath(final String path) {
		audioPlayerTask.setAudioPath(path);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (asyncTask!=null) asyncTask.setIsActive(isActive);
		
		// survey may have been modified since it was retrieved, store it again
		String key = getIntent().getExtras().getString("survey");
		// The key must not be empty; a failed assertion throws before the survey is stored.
		Assert.assertEquals(false, Utils.stringIsNullOrEmpty(key));
		if (!Utils.stringIsNullOrEmpty(key)) {
			if (!(this.isFinishing()))
				WelneBex.setIntentParameter(key, survey);
			else
				WelneBex.removeIntentParameter(key);
		}
		// Playback stops whenever the screen leaves the foreground.
		audioPlayerTask.stop();

	}
	
	
	/**
	 * Handles only the full submit. On success it sets RESULT_OK and finishes; on error the survey
	 * stays open. In both cases asyncTask is cleared so save can start a new submit. Completions
	 * from other senders are ignored.
	 */
	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
		if(sender.equals(asyncTask))
		{
			if (!hadError) {
				setResult(RESULT_OK);
				finish();
			}
			asyncTask = null;
		}
	}
	
	
	/**
	 * Passes picked files and pictures to uploadEditor. For IMAGE_CAPTURED it loads the photo
	 * written to photoURI, scales it to 320 by 480, deletes the file, shows a preview and gives
	 * ethnoEditor the photo as Base64 PNG.
	 */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        
    	Bitmap bgBitmap = null;

        switch (requestCode) {           
            case PICK_FILE:
                if (resultCode == RESULT_OK && uploadEditor != null) {
                	uploadEditor.parseData(data, requestCode);
                }
                break;
            case TAKE_PICTURE:
                if (resultCode == RESULT_OK && uploadEditor != null) {
                	uploadEditor.parseData(data, requestCode);
                }
                break;
            case IMAGE_CAPTURED:
            	if(resultCode == RESULT_OK) { 
            		getContentResolver().notifyChange(photoURI, null); 
	        	    try { 
	        	          bgBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoURI); 
	        	          // The full-size bitmap is recycled once scaled, so only the 320x480 copy
	        	          // stays in memory.
	        	          Bitmap scaledBitmap = Bitmap.createScaledBitmap(bgBitmap, 320, 480, true);
	        	          bgBitmap.recycle();

	        	          File f = new File(photoURI.getPath());
	        	          if (f.exists()) 
	        		    	f.delete();
	        	          ImageView pi = (ImageView) this.findViewById(R.id.previewImgVw);
	        	          pi.setImageBitmap(scaledBitmap);
	        	          ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        	          // PNG is lossless, so the quality value of 100 has no effect.
	        	          scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        	          byte [] byte_arr = baos.toByteArray();
	        	          String bmpString = Base64.encodeToString(byte_arr,Base64.DEFAULT);
	        	          ethnoEditor.setBase64Photo(bmpString);
	        	    } catch (Exception ex) {
		 				Toast.makeText(this, R.string.question_ethno_photo_err, Toast.LENGTH_SHORT).show();
		 				Log.e(TAG, ex.toString());
		 			}
            	} 
            	break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onFirstFixCancelled() {
		
	}
	/**
	 * Latest fix, or null; when it is null, save falls back to the last known location.
	 */
	private Location receivedLocation = null;

	// always get the latest fix and stop polling
	@Override
	public void onLocationUpdate(Location location, boolean firstFix) {
		// Each update replaces the stored fix, and polling stops after the first one.
		receivedLocation = location;
    	LocationReceiver.stopService();
	}

	/**
	 * For the camera button, names a file on external storage after the current time in
	 * milliseconds, keeps its Uri in photoURI and asks the camera app to write there; the result
	 * comes back as IMAGE_CAPTURED.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
		    if(v.getId() == R.id.takePhotoBtn){ 
		    				final Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		    				String _imgPath = String.format("Welnebex%d.jpg",
		    				Calendar.getInstance().getTime().getTime());
				      		File out = new  File(Environment.getExternalStorageDirectory() + File.separator + _imgPath);	
			      			photoURI = Uri.fromFile(out);
			      			i.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			      			startActivityForResult(i, IMAGE_CAPTURED);
		    			} else if (v.getId() == R.id.answerListView){
		    			((MatrixQuestion) currentEditor).setAnswered(true);
		  	}
		}
		
	};
}
