/*
 * A subtype of ImageViewTouchBase that adds a trackball-scroll flag. The code here only stores the
 * flag.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class ImageViewTouch extends ImageViewTouchBase {

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean trackballScrollEnabled;

    public void setEnableTrackballScroll(boolean enabled) {
        trackballScrollEnabled = enabled;
    }

}
