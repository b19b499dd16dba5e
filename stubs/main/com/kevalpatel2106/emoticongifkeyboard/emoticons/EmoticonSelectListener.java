// Stand-in for com.kevalpatel2106.emoticongifkeyboard.emoticons.EmoticonSelectListener (the
// EmoticonGIFKeyboard fork, not served here); only the members the app implements.
package com.kevalpatel2106.emoticongifkeyboard.emoticons;

/**
 * Told when the user taps an emoticon or the backspace key of the keyboard.
 */
public interface EmoticonSelectListener {

    /** The user tapped this emoticon. */
    void emoticonSelected(Emoticon emoticon);

    /** The user tapped the keyboard's backspace key. */
    void onBackSpace();
}
