/*
 * Edits a multiple-choice profile through a ListView in multiple-choice mode. load builds a new
 * adapter over the profile's answers on every call and checks the rows whose answer ids appear in
 * the profile's response. save clears the response, then stores the ids of the rows checked at
 * that moment. Row positions are indexes into the answer array copied during load, and the adapter
 * links the two methods, since save reads answers back from it.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.ProfileAnswer;
import net.welnebex.android.model.Response;

public class MultiSelectProfile implements IProfileEditor {

	

	private View view;

	@Override
	public View load(final ViewGroup root,Context context, Profile prof) {
		
		if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.profile_multiselect, root, false);
		}

		ImageView profileTypeIcon = (ImageView)view.findViewById(R.id.mprofileTypeIcon);
		profileTypeIcon.setImageDrawable(context.getResources().getDrawable(prof.getImageResourceId()));
		
		TextView questionTextView = (TextView)view.findViewById(R.id.mprofileQuestion);
		questionTextView.setText(prof.getName());
		
		ListView listView = (ListView)view.findViewById(R.id.mprofileListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		List<ProfileAnswer> lstAnswers = prof.getAnswers();
		// The adapter keeps this array, and save reads answers from it by row position through
		// getItem.
		ProfileAnswer[] answers = new ProfileAnswer[lstAnswers.size()];
		lstAnswers.toArray(answers);
		
		MultipleChoiceAdapter adapter = new MultipleChoiceAdapter(context, prof, answers); 
		listView.setAdapter(adapter);
		
		// Rows are checked only after setAdapter, since setItemChecked works on positions of the
		// adapter bound to the list.
		adapter.selectFromCurrentResponse(listView);
		
		return view;
		
	}

	/**
	 * Array adapter over the answers that also keeps the profile, so stored answer ids can be
	 * turned into row positions.
	 */
	private class MultipleChoiceAdapter extends ArrayAdapter<ProfileAnswer> {


		private Profile profile;
		
		protected MultipleChoiceAdapter(Context context, Profile prof, ProfileAnswer[] objects) {
			super(context, R.layout.simple_list_item_multiple_choice_custom, objects);
			profile = prof;
			
		}
		
	    /**
	     * Nested scan: for each stored answer id, every answer position with that id is added.
	     * Example: answer ids [7, 9, 12] and response ids [12, 7] give [2, 0]; an id with no match
	     * adds nothing, and a null or empty id list gives an empty result.
	     */
	    private List<Integer> getIndecesForCurrentResponse(){
	    	
	    	Response resp = profile.getResponse();
	    	List<Integer> indices = new ArrayList<Integer>();
	    	
	    	if(resp.getAnswerIds() != null && resp.getAnswerIds().size() > 0){
	    		
	    		for(int i = 0; i < resp.getAnswerIds().size(); i++){
	    			
	    			long aid = resp.getAnswerIds().get(i).longValue();
	    			
	    			for(int j = 0; j < profile.getAnswers().size();j++){
	    				ProfileAnswer ans = profile.getAnswers().get(j);
	    				if(aid == ans.getId())
	    					indices.add(j);
	    			}
	    			
	    		}
	    		
	    	}
	    	
	    	return indices;
	    }

	    
	    /*
	     * Call this method after the list is bound to the adapter
	     */
	    private void selectFromCurrentResponse(ListView parent){ 
	    	List<Integer> indices = this.getIndecesForCurrentResponse();
	    	for(int i = 0; i < indices.size(); i++){
	    		parent.setItemChecked(indices.get(i), true);
	    	}
	    }

	}

	@Override
	public void save(Profile prof) {
		
		ListView listView = (ListView)view.findViewById(R.id.mprofileListView);
		MultipleChoiceAdapter adapter = (MultipleChoiceAdapter)listView.getAdapter();
		Utils.hideSoftKeyboard(listView);
		
		//Drop any previously stored answers before saving the current selection
		prof.getResponse().clear(); 
		
		// The response is already cleared here, so a missing or empty checked set returns with no
		// answers stored, which is how unchecking every row is saved.
		SparseBooleanArray positions = listView.getCheckedItemPositions();
		if(positions == null || positions.size() <= 0)
			return;
		
		java.util.List<Long> lst = new ArrayList<Long>();
		
		
		// positions.get(i) is false for rows never checked or since unchecked, so only rows
		// checked now contribute ids, in row order.
		for(int i = 0; i < adapter.getCount(); i++){
			if(positions.get(i)){
				ProfileAnswer ans = adapter.getItem(i);
				lst.add(ans.getId());
			}
		}

	
		
		// Answer ids are set only when at least one was found; otherwise the response stays
		// cleared.
		if(lst.size() > 0){
			prof.getResponse().setAnswerIds(lst);
		}
		
	}

	/**
	 * False for this editor; its content is a ListView, which scrolls on its own.
	 */
	public boolean needsScrollingContainer() {
		return false;
	}

}
