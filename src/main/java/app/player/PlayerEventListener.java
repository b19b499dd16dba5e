/*
 * Adds nothing to the ExoPlayer Player.Listener it extends; implementers override its callbacks.
 */
package app.player;

import com.google.android.exoplayer2.Player;

public interface PlayerEventListener extends Player.Listener {}
