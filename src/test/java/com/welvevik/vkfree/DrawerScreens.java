package com.welvevik.vkfree;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Finds a list's rows by their text. */
class DrawerScreens {
    /** The row of the list that shows the text, or null. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (View view : Screens.views(list.getChildAt(i))) {
                if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }
}
