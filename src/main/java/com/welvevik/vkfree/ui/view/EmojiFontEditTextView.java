/*
 * Editable emoji-capable text view whose typeface comes from a font-family name in its layout
 * attributes. The attribute constructors call applyFont once the superclass is built; it reads the
 * name, stops early in the layout preview, and maps seven fixed names to FontUtils typefaces,
 * leaving the inherited one for anything else.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.welvevik.vkfree.AppResources;
import com.welvevik.vkfree.utils.FontUtils;

public class EmojiFontEditTextView extends EmojiconEditTextView {

    public EmojiFontEditTextView(Context context) {
        // No attributes are passed here, so the font lookup is skipped and the superclass typeface
        // stays.
        super(context);
    }

    public EmojiFontEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public EmojiFontEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context, attrs);
    }

    protected void applyFont(Context context, AttributeSet attrs) {
        String fontFamily = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.FontTextView);
            // Read by index, so the font-family attribute must stay first in the FontTextView
            // styleable; the value is null when it is not set.
            fontFamily = a.getString(0);
            a.recycle();
        }

        if (isInEditMode()) {
            return;
        }

        // Names must match exactly, so a null or unknown value such as "serif" falls through with
        // no change.
        if ("sans-serif".equals(fontFamily)) {
            setTypeface(FontUtils.getTypeface(context, Typeface.NORMAL));
        } else if ("sans-serif-bold".equals(fontFamily)) {
            setTypeface(FontUtils.getTypeface(context, Typeface.BOLD));
        } else if ("sans-serif-black".equals(fontFamily)) {
            setTypeface(FontUtils.getBlackTypeface(context));
        } else if ("sans-serif-light".equals(fontFamily)) {
            setTypeface(FontUtils.getLightTypeface(context));
        } else if ("sans-serif-medium".equals(fontFamily)) {
            setTypeface(FontUtils.getMediumTypeface(context));
        } else if ("condensed-regular".equals(fontFamily)) {
            setTypeface(FontUtils.getCondensedRegularTypeface(context));
        } else if ("condensed-bold".equals(fontFamily)) {
            setTypeface(FontUtils.getCondensedBoldTypeface(context));
        }
    }
}
