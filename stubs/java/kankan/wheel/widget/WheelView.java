/*
 * Stand-in for the outside wheel widget, which no registry serves: a small working replacement
 * with only the members the app calls. It lists the adapter's items in a column and marks the
 * current one; a tap on an item makes it the current item.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {

    private AbstractWheelTextAdapter adapter;
    private int currentItem;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            final int index = i;
            View item = adapter.getItem(i, this);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            addView(item);
        }
        setCurrentItem(0);
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return adapter;
    }

    public void setCurrentItem(int index) {
        currentItem = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(i == index ? Color.rgb(255, 200, 80) : Color.TRANSPARENT);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }
}
