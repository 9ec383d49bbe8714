package net.welnebex.android.ui;

import com.markupartist.android.widget.ActionBar;

/**
 * An action bar button with an icon and a tag for its handler.
 */
public abstract class WelneBexAction implements ActionBar.Action {
	private final Object tag;
	private final int drawableId;

	public WelneBexAction(Object tag, int drawableId) {
		this.tag = tag;
		this.drawableId = drawableId;
	}

	public Object getTag() {
		return tag;
	}

	@Override
	public int getDrawable() {
		return drawableId;
	}
}
