package net.welnebex.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * The screen whose containers ScrollViewEx rearranges as it lays out.
 */
public interface DynamicScrollActivity {

	ViewGroup getNonscrollingContainer();

	ViewGroup getScrollingContainer();

	View getLastShownView();

	WindowManager getWindowManager();

	boolean isOrientationJustChanged();

	void setOrientationJustChanged(boolean orientationJustChanged);

	void onSoftKeyboard(boolean keyboardActivated);
}
