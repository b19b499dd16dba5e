/*
 * A checkbox that shows a TintCheckDrawable as its right compound drawable, installed by both
 * constructors.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class TintCheckBoxView extends AppCompatCheckBox {

    public TintCheckBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initIcon(context, attrs);
    }

    public TintCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initIcon(context, attrs);
    }

    protected void initIcon(Context context, AttributeSet attrs) {
        Drawable drawable = new TintCheckDrawable(context);
        // setCompoundDrawables does not size drawables itself, so the bounds are set to the
        // intrinsic size first or the icon would not show.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        setCompoundDrawables(null, null, drawable, null);
    }

}
