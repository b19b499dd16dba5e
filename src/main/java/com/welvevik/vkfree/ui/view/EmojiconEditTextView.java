/*
 * An EmojiEditText subtype with no behavior of its own. It exposes the two- and three-argument
 * constructors.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.emoji.widget.EmojiEditText;

public class EmojiconEditTextView extends EmojiEditText {

    public EmojiconEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
