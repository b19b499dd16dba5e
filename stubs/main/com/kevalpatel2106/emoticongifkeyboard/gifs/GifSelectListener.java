// Stand-in for com.kevalpatel2106.emoticongifkeyboard.gifs.GifSelectListener (the
// EmoticonGIFKeyboard fork, not served here); only the members the app implements.
package com.kevalpatel2106.emoticongifkeyboard.gifs;

/**
 * Told when the user picks a GIF in the keyboard.
 */
public interface GifSelectListener {

    /** The user picked this GIF. */
    void onGifSelected(Gif gif);
}
