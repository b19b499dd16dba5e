package com.welvevik.vkfree.ui.view;

/**
 * An icon resource drawn in one colour that follows the state of the view showing it: color
 * normally, pressedColor while pressed, focused or selected (see {@link ColoredIconDrawable}). A
 * post row's like, repost, comment and view counters show their icons with it.
 */
public class StateIconDrawable extends ColoredIconDrawable {

    public StateIconDrawable(int color, int pressedColor, int iconResId) {
        super(color, pressedColor, iconResId);
    }
}
