// Stand-in for com.kevalpatel2106.emoticongifkeyboard.internal.EmoticonGifImageView (the
// EmoticonGIFKeyboard fork, not served here): the keyboard's image button.
package com.kevalpatel2106.emoticongifkeyboard.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image the user taps. */
public class EmoticonGifImageView extends ImageView {
    public EmoticonGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
