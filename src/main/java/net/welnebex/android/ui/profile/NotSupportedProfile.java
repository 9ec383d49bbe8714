/*
 * Shows a fixed not-supported layout, inflated once and reused, without reading the profile; save
 * leaves the profile unchanged.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kankan.wheel.R;

import net.welnebex.android.model.Profile;

public class NotSupportedProfile implements IProfileEditor {

	private View view;

	@Override
	public View load(final ViewGroup root, Context context, Profile prof) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Nothing in this layout depends on the profile, so later loads return the same view
			// as is.
			view = inflater.inflate(R.layout.not_supported, root, false);
		}

		return view;

	}

	@Override
	public void save(Profile prof) {
		//Do nothing here
		
	}

}
