package sticker.callback;

import app.newsfeed.StickerGridItems;

/** Told when the user picks a sticker of the sticker grid. */
public interface EmoticonSelectionListener {
    void onStickerSelected(StickerGridItems.StickerItem sticker);
}
