package net.welnebex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.ui.widgets.LinearLayoutEx;
import net.welnebex.android.ui.widgets.ScrollViewEx;

/**
 * Base of every screen: it tracks whether the screen is active, gives its containers to
 * ScrollViewEx and adds the home and refresh buttons to the action bar.
 */
public class WelneBexActivity extends Activity implements DynamicScrollActivity {

	protected boolean isActive = false;
	protected ScrollViewEx scrollingContainer;
	protected LinearLayoutEx nonscrollingContainer;
	protected View lastContainedView;
	private boolean orientationJustChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollViewEx.dynamicScroller = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		ScrollViewEx.dynamicScroller = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	/** The home button goes back to the survey list. */
	public void setHomeAction(ActionBar actionBar) {
		actionBar.setHomeAction(new WelneBexAction(this, R.drawable.icon) {
			@Override
			public void performAction(View view) {
				Activity activity = (Activity) getTag();
				activity.startActivity(new Intent(activity, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
	}

	public void addRefreshButton(ActionBar actionBar) {
		actionBar.addAction(new WelneBexAction(this, R.drawable.refreshbtn) {
			@Override
			public void performAction(View view) {
				refresh();
			}
		});
	}

	/** Reloads what the screen shows; screens with a refresh button override it. */
	protected void refresh() {
		recreate();
	}

	/** Called as the soft keyboard shows or hides; screens that must react override it. */
	public void onSoftKeyboard(boolean keyboardActivated) {
	}

	/**
	 * Arms the network usage alarm when the member opted in and the license allows bandwidth
	 * metering, and cancels it otherwise.
	 */
	public static void enableDataCollection(Context context) {
		User user = WelneBex.UM.getCurrentUser();
		if (user != null && user.getLicense() != null && user.getLicense().isBandwidthMetering()
				&& user.isAllowNetMetering()) {
			NetCounterModel.setNetUsageAlram(context);
		} else {
			NetCounterModel.cancleNetUsageAlram(context);
		}
	}

	@Override
	public ViewGroup getNonscrollingContainer() {
		return nonscrollingContainer;
	}

	@Override
	public ViewGroup getScrollingContainer() {
		return scrollingContainer;
	}

	@Override
	public View getLastShownView() {
		return lastContainedView;
	}

	@Override
	public boolean isOrientationJustChanged() {
		return orientationJustChanged;
	}

	@Override
	public void setOrientationJustChanged(boolean orientationJustChanged) {
		this.orientationJustChanged = orientationJustChanged;
	}
}
