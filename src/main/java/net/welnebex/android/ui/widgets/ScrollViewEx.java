package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import net.welnebex.android.Utils;
import net.welnebex.android.ui.DynamicScrollActivity;

/**
 * The static dynamicScroller must be set before the first layout pass, because onLayout
 * dereferences it unconditionally.
 */
public class ScrollViewEx extends ScrollView {

    public static DynamicScrollActivity dynamicScroller;
	/**
	 * True until the nested ListView has been resized. It is set again when content is moved, or
	 * through resetNeedSurgery.
	 */
	private boolean needSurgery = true;
	
	public ScrollViewEx(Context context) {
		super(context);
	}

	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int scrollExtent = computeVerticalScrollExtent();
		int scrollRange = computeVerticalScrollRange();
		
		//find scrollingLayout and nonscrollingLayout (in the activity class)
		if ((dynamicScroller.getNonscrollingContainer() != null) && (dynamicScroller.getScrollingContainer() != null)) {
			if (needSurgery) {
				//if it's the first time around, then do some surgery on the ListView
				//if present to avoid it messing with, or conflicting with the scrollview
				//in other words, only the containing scrollview will be scrolling and not
				//the listview as well
				final ListView lv = lookForListView(this);
				if (lv!=null) {
					// Posting defers the resize until after this layout pass returns, instead of
					// changing heights inside onLayout.
					post(new Runnable() {
						@Override
						public void run() {
				        	Utils.setListViewHeightBasedOnChildren(lv);					
						}
					});
				} 
				
				needSurgery = false;
			}

			// Equal extent and range means the content fits without scrolling. The last shown view
			// is then moved into the scrolling container, unless it is already there, and the
			// resize is rearmed.
			if (scrollExtent == scrollRange
					&& dynamicScroller.getLastShownView().getParent() != dynamicScroller.getScrollingContainer()) {
				//move the scrolling layout inside the scroll view
				dynamicScroller.getNonscrollingContainer().removeAllViews();
				dynamicScroller.getScrollingContainer().removeAllViews();
				dynamicScroller.getScrollingContainer().addView(dynamicScroller.getLastShownView());
	
				dynamicScroller.getNonscrollingContainer().getParent().requestLayout();
	
				needSurgery = true;
			}
		}

		//get default display
		int height = dynamicScroller.getWindowManager().getDefaultDisplay().getHeight();
		
		// The first layout after a rotation skips keyboard detection and clears the flag.
		if (!dynamicScroller.isOrientationJustChanged()) {
			// Visible extent below half the display height counts as the keyboard being shown. On
			// an 800px display, an extent under 400 means shown.
			if (scrollExtent < height / 2) {
				//keyboard is present
				dynamicScroller.onSoftKeyboard(true);
			} else {
				//no keyboard
				dynamicScroller.onSoftKeyboard(false);
			}
		}
		else {
			//if orientation was just changed don't do anything.
			//what needs to happen has already happened
			dynamicScroller.setOrientationJustChanged(false);
		}
	}
	

	/**
	 * Depth-first search in child order. Returns the first ListView found, or null if there is
	 * none.
	 */
	protected ListView lookForListView(ViewGroup current) {
		ListView ret = null;
		
		for (int i = 0; i < current.getChildCount(); i++) {
			View v = current.getChildAt(i);
			if (v instanceof ListView) {
				ret = (ListView)v;
				break;
			} else {
				if (v instanceof ViewGroup) {
					ret = lookForListView((ViewGroup)v);
					if (ret != null) {
						break;
					}
				}
			}
		}
		
		return ret;
	}

	public void resetNeedSurgery() {
		needSurgery = true;
	}
}
