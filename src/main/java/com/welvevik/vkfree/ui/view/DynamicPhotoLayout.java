/*
 * A FrameLayout subtype that adds no behavior and offers only the three-argument constructor.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DynamicPhotoLayout extends FrameLayout {

    public DynamicPhotoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
