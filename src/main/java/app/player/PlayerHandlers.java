/*
 * Builds an Android Handler whose posted work runs on the player's application looper.
 */
package app.player;

import android.os.Handler;

import com.google.android.exoplayer2.Player;

public class PlayerHandlers {
    public static Handler createHandler(Player player) {
        return new Handler(player.getApplicationLooper());
    }
}
