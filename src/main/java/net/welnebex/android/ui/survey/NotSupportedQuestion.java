/*
 * Shows a fixed placeholder layout, inflated on the first load and reused after, asks its
 * container to scroll, and saves nothing while always reporting success.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kankan.wheel.R;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class NotSupportedQuestion implements ISurveyUI {
	private View view;

	public boolean needsScrollingContainer() {
		return true;
	}
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		// Later loads return the same view even with a different parent or section.
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.not_supported, parent, false);
		return view;
	}

	@Override
	public boolean save(Section section) {
		return true;
	}

}
