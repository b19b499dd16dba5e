package com.welvevik.vkfree;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.reader.R;

/** The media screens (documents, videos, stories, music), reached from the start as Anna. */
public abstract class MediaTest extends SignedInTest {
    /** The list row (a RecyclerView's child) that shows the text, or null. */
    static View row(Activity screen, String text) {
        for (View view : Screens.views(screen)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                View row = view;
                while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                    row = (View) row.getParent();
                }
                if (row.getParent() instanceof RecyclerView) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The drawer item of the main screen with this label, as a user taps it. */
    protected View navItem(String label) {
        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .openDrawer(android.view.Gravity.LEFT, false);
        Screens.idle();
        for (View view : Screens.views(main)) {
            if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                View item = view;
                while (!item.hasOnClickListeners()) {
                    item = (View) item.getParent();
                }
                return item;
            }
        }
        throw new AssertionError("no drawer item " + label);
    }
}
