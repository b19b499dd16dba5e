/*
 * A ListView subtype with the three-argument constructor. Its vertical scroll offset override just
 * returns the superclass value.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewExt extends ListView {

    public ListViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int computeVerticalScrollOffset() {

        return super.computeVerticalScrollOffset();
    }
}
