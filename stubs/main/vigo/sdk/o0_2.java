/*
 * Stand-in for the Vigo SDK (vigo.sdk, not served), which measures a player's playback quality and
 * reports it to its service: a session that follows one player for one source. Nothing is
 * measured or sent here.
 */
package vigo.sdk;

import com.google.android.exoplayer2.Player;

/** A playback session (the SDK's obfuscated name). */
public class o0_2 {

    /** Starts following the player as it plays the source from host. */
    public void s(Player player, String host, String sourceId, String sourceType, Boolean autoplay) {
    }

    /** Stops following the player. */
    public void v() {
    }

    /** Ends the session. */
    public void x(f_2 options) {
    }
}
