/*
 * Edits a single-choice profile on a wheel whose first item is a "please select one" prompt and
 * whose remaining items are the profile's answers in order, so wheel index i stands for answer i -
 * 1. load builds a new adapter and moves the wheel to the answer whose text matches the stored
 * value. save maps the wheel position back to an answer, storing its text as the value and the
 * answer itself as the selected answer, or null for both when the prompt is chosen.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import kankan.wheel.R;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.ProfileAnswer;

public class SelectOneProfile implements IProfileEditor {

	private View view;

	@Override
	public View load(final ViewGroup root, final Context context,
	        final Profile prof) {

		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater
			        .inflate(R.layout.selectone_profile_editor, root, false);
		}

		final ImageView profileTypeIcon = (ImageView) view
		        .findViewById(R.id.profileTypeIcon);
		final TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		final WheelView wheelView = (WheelView) view.findViewById(R.id.wheelView);

		profileTypeIcon.setImageDrawable(context.getResources().getDrawable(
		        prof.getImageResourceId()));
		question.setText(prof.getName());

		final ProfileAnswersAdapter adapter = new ProfileAnswersAdapter(
		        context, prof);
		wheelView.setViewAdapter(adapter);

		// The match ignores case; no match, or a null value, leaves the wheel on the prompt at
		// index 0.
		wheelView.setCurrentItem(adapter.loadCurrentValue());

		return view;

	}

	@Override
	public void save(final Profile prof) {
		final WheelView wheelView = (WheelView) view.findViewById(R.id.wheelView);
		Utils.hideSoftKeyboard(wheelView);
		final ProfileAnswersAdapter adapter = (ProfileAnswersAdapter) wheelView
		        .getViewAdapter();

		// Index 0 (the prompt) or any index outside 1 to the number of answers gives null, which
		// clears both the value and the selected answer.
		final ProfileAnswer ans = adapter.getProfileAnswer(wheelView
		        .getCurrentItem());
		if (ans != null) {
			prof.setValue(ans.getText());
		} else {
			// User chose not to select anything
			prof.setValue(null);
		}

		prof.setSelectedAnswer(ans);
	}

	/**
	 * Text adapter that shifts the profile's answers down by one to make room for the prompt item
	 * at index 0.
	 */
	private class ProfileAnswersAdapter extends AbstractWheelTextAdapter {

		private Profile profile;

		protected ProfileAnswersAdapter(final Context context,
		        final Profile prof) {
			super(context, R.layout.wheel_text_item, NO_RESOURCE);
			profile = prof;

			// Each item's text is written into the wheelText view inside the inflated
			// wheel_text_item row.
			setItemTextResource(R.id.wheelText);
			loadCurrentValue();
		}

		@Override
		public int getItemsCount() {
			return profile.getAnswers().size() + 1; // Make sure we have an
			                                        // extra empty answer
		}

		@Override
		protected CharSequence getItemText(final int index) {
			String text = null;

			// Index 0 is never an answer, which is why the else branch reads answer index - 1.
			if (index == 0) {
				text = context.getString(R.string.please_select_one);
			} else {
				final ProfileAnswer ans = profile.getAnswers().get(index - 1);
				text = ans.getText();
			}

			return text;
		}

		// Wheel index of the current value; 0 is the "select one" item
		private int loadCurrentValue() {
			// Starting at -1 makes the no-match case return 0, the prompt. Example: answers "Yes"
			// and "No" with value "no" match at i = 1 and return wheel index 2.
			int selectedIndex = -1;
			for (int i = 0; i < profile.getAnswers().size(); i++) {
				final ProfileAnswer ans = profile.getAnswers().get(i);

				if (ans.getText().equalsIgnoreCase(profile.getValue())) {
					selectedIndex = i;
					break;
				}
			}

			return selectedIndex + 1;
		}

		private ProfileAnswer getProfileAnswer(final int index) {

			if (index > 0 && index <= profile.getAnswers().size()) {
				return profile.getAnswers().get(index - 1);
			}
			return null;
		}

	}

}
