/*
 * Stand-in for the outside ActionBar widget, which no registry serves: a small working
 * replacement with only the members the app calls. A row holding an optional home button,
 * the title and one image button per action; a tap calls the action's performAction.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

    public interface Action {
        int getDrawable();

        void performAction(View view);
    }

    private final ImageButton home;
    private final TextView title;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(30, 60, 110));
        home = new ImageButton(context);
        home.setVisibility(GONE);
        addView(home);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(12, 0, 12, 0);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setHomeAction(Action action) {
        bind(home, action);
        home.setVisibility(VISIBLE);
    }

    public void addAction(Action action) {
        ImageButton button = new ImageButton(getContext());
        bind(button, action);
        addView(button);
    }

    private static void bind(ImageButton button, final Action action) {
        button.setImageResource(action.getDrawable());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                action.performAction(view);
            }
        });
    }
}
