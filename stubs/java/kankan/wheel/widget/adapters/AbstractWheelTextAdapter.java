/*
 * Stand-in for the outside wheel widget's text adapter, which no registry serves: a small
 * working replacement with only the members the app calls. It makes one row view per item,
 * from the given layout or a plain TextView, with the item's text in it.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

    public static final int NO_RESOURCE = 0;

    protected Context context;
    private final int itemResource;
    private int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /** The row view for an item, with its text set. */
    public View getItem(int index, ViewGroup parent) {
        View view = itemResource == NO_RESOURCE ? new TextView(context)
                : LayoutInflater.from(context).inflate(itemResource, parent, false);
        TextView text = (TextView) (itemTextResource == NO_RESOURCE ? view : view.findViewById(itemTextResource));
        text.setText(getItemText(index));
        return view;
    }
}
