/*
 * Steps the user through a list of profile questions, one per screen. The list is fetched from
 * WelneBex's parameter store using the key given in the intent extras. Each step picks an editor
 * by profile type and shows its view in the container. Next stores the answer into the Profile and
 * moves on, or on the last step submits the whole list through SubmitProfileAsyncTask. A
 * successful submit sets RESULT_OK and finishes the activity. onPause puts the list back into the
 * store, or removes it when the activity is finishing.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import kankan.wheel.R;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.service.SubmitProfileAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.profile.CommentProfile;
import net.welnebex.android.ui.profile.DateProfile;
import net.welnebex.android.ui.profile.IProfileEditor;
import net.welnebex.android.ui.profile.InputProfile;
import net.welnebex.android.ui.profile.MultiSelectProfile;
import net.welnebex.android.ui.profile.NotSupportedProfile;
import net.welnebex.android.ui.profile.NumericProfile;
import net.welnebex.android.ui.profile.SelectOneProfile;

public class EditProfile extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {

	/**
	 * Index of the profile on screen; currentEditor is always the editor showing this index.
	 */
	private int currentProfileIndex = 0;
	private List<Profile> profiles;
	private ViewGroup editingUIContainer;
	private IProfileEditor currentEditor;
	/**
	 * One editor per profile type, reused for every profile of that type.
	 */
	private HashMap<Integer, IProfileEditor> profileUIMap = new HashMap<Integer, IProfileEditor>();
	private SubmitProfileAsyncTask asyncTask;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The profiles list is passed through WelneBex's parameter store under this key, not
		// inside the intent itself.
		String profilesDataKey = extras.getString("profiles");
		this.profiles = (List<Profile>) WelneBex.getIntentParameter(profilesDataKey);

		setContentView(R.layout.edit_profile);
		
		ImageButton infoimage = (ImageButton)findViewById(R.id.infoimage);
		// The logo and company name are looked up by resource name in the campusu R classes
		// through ResourceFinder.
		infoimage.setImageResource(ResourceFinder.getResourceId(this, net.welnebex.android.ui.campusu.R.drawable.class, "logo"));
		
		TextView ssdotcom = (TextView)findViewById(R.id.ssdotcom);
		ssdotcom.setText(ResourceFinder.getResourceId(this, net.welnebex.android.ui.campusu.R.string.class, "companyName"));
		
		editingUIContainer = (ViewGroup) findViewById(R.id.editContainer);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		// The activity is passed as the action's tag, and performAction casts it back to reach
		// onNextButton.
		actionBar.addAction(new WelneBexAction(this,
				R.drawable.next_arrow) {

			@Override
			public void performAction(View view) {
				EditProfile profileActivity = (EditProfile) getTag();
				profileActivity.onNextButton();
			}

		});

		showUIForProfile(currentProfileIndex);
	}

	private void save() {
		// A non-null task means a submission is in progress, so a second press on Next on the last
		// step starts nothing new.
		if (asyncTask == null) {
			asyncTask = new SubmitProfileAsyncTask(this, this);
			asyncTask.setIsActive(isActive);
			asyncTask.execute(profiles);
		}

	}

	private void onNextButton() {
		// The answer is written into the Profile before moving on, so going back shows what was
		// entered.
		Profile profile = profiles.get(currentProfileIndex);
		currentEditor.save(profile);
		if (isLast()) {
			save();
		} else {
			showUIForProfile(currentProfileIndex + 1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (asyncTask != null) {
			asyncTask.cancelTask();
			asyncTask = null;
		}
	}

	private ActionBar actionBar;

	private void showUIForProfile(int index) {
		// An index outside the list, such as stepping past either end, is ignored and leaves the
		// screen unchanged.
		if (index < 0 || index >= profiles.size()) {
			return;
		}

		// The title counts from 1. For example, index 2 of 5 profiles passes 3 and 5 to the format
		// string.
		actionBar.setTitle(String.format(
				getString(R.string.profile_progress_format), index + 1,
				profiles.size()));

		Profile profile = profiles.get(index);
		IProfileEditor editor = null;
		if (profileUIMap.containsKey(profile.getType())) {
			editor = profileUIMap.get(profile.getType());
		} else {
			// Input, single-line text and zip-code types all use InputProfile. Any type not listed
			// here gets NotSupportedProfile.
			if (profile.getType() == Profile.PROFILE_TYPE_INPUT) {
				editor = new InputProfile();
			} else if (profile.getType() == Profile.PROFILE_TYPE_DATE) {
				editor = new DateProfile();
			} else if (profile.getType() == Profile.PROFILE_TYPE_SELECTONE) {
                 editor = new SelectOneProfile();
            } else if (profile.getType() == Profile.PROFILE_TYPE_SINGLE_LINE_TEXT) {
            	 editor = new InputProfile();
            } else if (profile.getType() == Profile.PROFILE_TYPE_MULTI_LINE_TEXT) {
            	 editor = new CommentProfile();
            } else if (profile.getType() == Profile.PROFILE_TYPE_MULTI_SELECT) {
           	 editor = new MultiSelectProfile(); 
           } else if (profile.getType() == Profile.PROFILE_TYPE_CA_ZIPCODE) {
            	 editor = new InputProfile();
            } else if (profile.getType() == Profile.PROFILE_TYPE_NUMERIC) {
            	 editor = new NumericProfile();
            }  
             else {
				editor = new NotSupportedProfile();
			}
			profileUIMap.put((int) profile.getType(), editor);
		}

		// If the editor returns the view already in the container, that view stays. Otherwise the
		// container is emptied and the new view is added, so it never holds more than one editor
		// view.
		View container = editor.load(editingUIContainer, this, profile);
		if (this.editingUIContainer.getChildCount() > 0
				&& !this.editingUIContainer.getChildAt(0).equals(container)) {
			this.editingUIContainer.removeAllViews();
		}

		if (this.editingUIContainer.getChildCount() == 0) {
			this.editingUIContainer.addView(container);
		}

		currentEditor = editor;
		currentProfileIndex = index;
	}

	private boolean isFirst() {
		return currentProfileIndex == 0;

	}

	private boolean isLast() {
		// With 5 profiles this is true at index 4.
		return currentProfileIndex == profiles.size() - 1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (!isFirst()) {
				showUIForProfile(currentProfileIndex - 1);
				eventConsumed = true;
			}
		}
		if (!eventConsumed) {
			eventConsumed = super.onKeyDown(keyCode, event);
		}
		return eventConsumed;
	}

	private boolean isSupported(long type) {
		return type == Profile.PROFILE_TYPE_DATE
				|| type == Profile.PROFILE_TYPE_INPUT
				|| type == Profile.PROFILE_TYPE_SELECTONE
				|| type == Profile.PROFILE_TYPE_SINGLE_LINE_TEXT
				|| type == Profile.PROFILE_TYPE_MULTI_LINE_TEXT
				|| type == Profile.PROFILE_TYPE_MULTI_SELECT
				|| type == Profile.PROFILE_TYPE_CA_ZIPCODE;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//Nothing to do here
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (asyncTask != null) {
			// The task gets the activity's current isActive value.
			asyncTask.setIsActive(isActive);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (asyncTask != null) {
			asyncTask.setIsActive(isActive);
		}
		Bundle extras = getIntent().getExtras();
		String profilesDataKey = extras.getString("profiles");
		// Assert throws if the key is missing, before the guarded code below runs.
		Assert.assertEquals(false, Utils.stringIsNullOrEmpty(profilesDataKey));
		if (!Utils.stringIsNullOrEmpty(profilesDataKey)) {
			// While the activity may come back, the list is stored again under its key. When it is
			// finishing, the entry is removed from the store.
			if (!isFinishing()) {
				WelneBex.setIntentParameter(profilesDataKey, profiles);
			}
			else {
				WelneBex.removeIntentParameter(profilesDataKey);
			}
		}
	}
	
	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean isError) {
		// On error the activity stays on the last profile. Clearing the task lets Next submit
		// again.
		if (!isError) {
			setResult(Activity.RESULT_OK);
			finish();
		}
		asyncTask = null;
	}
}
