// Stand-in for com.kevalpatel2106.emoticongifkeyboard.emoticons.Emoticon (the EmoticonGIFKeyboard
// fork, not served here); only the members the app calls.
package com.kevalpatel2106.emoticongifkeyboard.emoticons;

/**
 * One emoticon of the keyboard: the text it inserts.
 */
public class Emoticon {

    private final String unicode;

    public Emoticon(String unicode) {
        this.unicode = unicode;
    }

    /** The emoticon's characters, inserted as they are into the text. */
    public String getUnicode() {
        return unicode;
    }
}
