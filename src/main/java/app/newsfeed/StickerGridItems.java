package app.newsfeed;

/**
 * The sticker grid of the emoticon keyboard. {@link StickerItem} is one sticker of it, which the
 * keyboard hands to the screen when the user picks it.
 */
public class StickerGridItems {

    /** One sticker: its id is what a message sends for it. */
    public static class StickerItem {
        public int id;
    }
}
