// Stand-in for com.kevalpatel2106.emoticongifkeyboard.gifs.GifProviderProtocol (the
// EmoticonGIFKeyboard fork, not served here): what the keyboard's GIF row asks for its GIFs.
package com.kevalpatel2106.emoticongifkeyboard.gifs;

import java.util.List;

/**
 * A source of GIFs for the keyboard. Its calls may go over the network: make them off the main
 * thread.
 */
public interface GifProviderProtocol {

    /** The GIFs in fashion now, at most limit of them; empty when none could be had. */
    List<Gif> getTrendingGifs(int limit);
}
