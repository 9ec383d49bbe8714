/*
 * Edits a profile's free-text value: load inflates the comment layout on first use, then fills the
 * type icon, question text and edit box from the profile, and save copies the box's text back into
 * the profile's value and hides the soft keyboard. save looks the box up in the cached view, so
 * load must have run on the same instance first.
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

public class CommentProfile implements IProfileEditor {

	/**
	 * Always true for this editor, unlike the multi-select editor, which returns false.
	 */
	public boolean needsScrollingContainer() {
		return true;
	}

	private View view;

	@Override
	public View load(final ViewGroup root, Context context, Profile prof) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated without attaching, so root only supplies layout parameters; later loads
			// reuse this view and refill the same widgets.
			view = inflater.inflate(R.layout.profile_comment, root, false);
		}

		ImageView profileTypeIcon = (ImageView) view
				.findViewById(R.id.mlprofileTypeIcon);
		profileTypeIcon.setImageDrawable(context.getResources().getDrawable(
				prof.getImageResourceId()));

		TextView question = (TextView) view.findViewById(R.id.mlprofileQuestion);
		question.setText(prof.getName());

		EditText commentEdit = (EditText)view.findViewById(R.id.mlcommentEdit);
		commentEdit.setText(prof.getValue());
		
		return view;

	}

	@Override
	public void save(Profile prof) {
		EditText commentEdit = (EditText)view.findViewById(R.id.mlcommentEdit);
		String value = commentEdit.getText().toString();
		prof.setValue(value);
		Utils.hideSoftKeyboard(commentEdit);
		
	}

}
