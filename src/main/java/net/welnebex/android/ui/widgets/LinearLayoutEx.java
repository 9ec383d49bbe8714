package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The container a screen shows content in when it needs no scrolling (see ScrollViewEx).
 */
public class LinearLayoutEx extends LinearLayout {

	public LinearLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
