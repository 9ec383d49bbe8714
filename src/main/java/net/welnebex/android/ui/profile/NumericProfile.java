/*
 * Builds the view as InputProfile does, then switches edit to number input, so the field takes
 * digits only.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Profile;

/**
 * An input profile that takes digits only.
 */
public class NumericProfile extends InputProfile {

	@Override
	public View load(ViewGroup root, Context context, Profile prof) {
		View view = super.load(root, context, prof);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		return view;
	}
}
