/*
 * Pairs track info with its decoder; the decoder is public, the info package-private.
 */
package app.player;

import media.Decoder;
import media.TrackInfo;

public class TrackEntry {
    public Decoder decoder;
    TrackInfo trackInfo;

    public TrackEntry(TrackInfo trackInfo, Decoder decoder) {
        this.trackInfo = trackInfo;
        this.decoder = decoder;
    }
}
