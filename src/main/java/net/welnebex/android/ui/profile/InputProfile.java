/*
 * Edits a profile's text value: load inflates the input layout on first use, fills the icon,
 * question and edit field from the profile, and gives the field focus. save reads the field's text
 * into the profile's value and hides the soft keyboard; it looks the field up in the cached view,
 * so load must have run first.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;

public class InputProfile implements IProfileEditor {

	private View view;
	
	/**
	 * Reassigned on every load; save looks the field up again instead of reading this.
	 */
	protected EditText edit;
	
	@Override
	public View load(final ViewGroup root,Context context, Profile prof) {
		
		if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.input_profile_editor, root, false);
		}
		
		ImageView profileTypeIcon = (ImageView) view.findViewById(R.id.profileTypeIcon);
		TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		edit = (EditText)view.findViewById(R.id.editContent);
		
		profileTypeIcon.setImageDrawable(context.getResources().getDrawable(prof.getImageResourceId()));
		question.setText(prof.getName());

		edit.setText(prof.getValue());
		// Focus goes to the field so typing can start at once.
		edit.requestFocus();
		
		return view;
		
	}

	@Override
	public void save(Profile prof) {
		EditText edit = (EditText)view.findViewById(R.id.editContent);
		String value = edit.getText().toString();
		
		prof.setValue(value);
		Utils.hideSoftKeyboard(edit);
	}

}
