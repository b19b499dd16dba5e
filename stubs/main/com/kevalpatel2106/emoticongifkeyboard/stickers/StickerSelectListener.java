// Stand-in for the sticker listener of the EmoticonGIFKeyboard fork (not served here; upstream has
// no stickers): the fork's keyboard hands the app's sticker items to the screen.
package com.kevalpatel2106.emoticongifkeyboard.stickers;

import app.newsfeed.StickerGridItems;

/**
 * Told when the user picks a sticker in the keyboard.
 */
public interface StickerSelectListener {

    /** The user picked this sticker. */
    void stickerSelected(StickerGridItems.StickerItem sticker);
}
