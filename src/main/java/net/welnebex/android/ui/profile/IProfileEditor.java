package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Profile;

/**
 * The editor of one profile type: load shows the profile, save writes the input back into it.
 */
public interface IProfileEditor {

	View load(ViewGroup root, Context context, Profile prof);

	void save(Profile prof);
}
