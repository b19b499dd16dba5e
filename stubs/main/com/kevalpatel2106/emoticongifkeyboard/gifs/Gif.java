// Stand-in for com.kevalpatel2106.emoticongifkeyboard.gifs.Gif (the EmoticonGIFKeyboard fork, not
// served here); only the members the app calls.
package com.kevalpatel2106.emoticongifkeyboard.gifs;

/**
 * One GIF offered by the keyboard: the address of the full animation.
 */
public class Gif {

    private final String gifUrl;

    public Gif(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    /** Where the full GIF is loaded from. */
    public String getGifUrl() {
        return gifUrl;
    }
}
