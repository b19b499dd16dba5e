/*
 * Builds one ExoPlayer in onCreate, attaches it to the player view and starts playback through
 * onVideoReady. onVideoReady loads the current URI from the base class at the position the player
 * has reached, so a reload keeps the playhead, and onSourceChanged stops the old source. Any
 * playback error shows a toast and closes the screen, and onDestroy releases the player if one was
 * made.
 */
package com.welvevik.vkfree.video;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.AbstractVideoActivity;

/**
 * The app's video player: plays the source AbstractVideoActivity reads from the intent with
 * ExoPlayer; the player's controls show and hide the toolbar with them.
 */
public class VideoPlayerActivity extends AbstractVideoActivity {

    private ExoPlayer player;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_video_player;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the screen in its own onCreate; then no player
        // is built, which is why onDestroy checks for null.
        if (isFinishing()) {
            return;
        }
        PlayerView playerView = findViewById(R.id.player_view);
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Toast.makeText(VideoPlayerActivity.this, R.string.label_video_play_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        playerView.setPlayer(player);
        // The cast selects the PlayerControlView listener overload, so the content animates in
        // step with the controls showing or hiding.
        playerView.setControllerVisibilityListener((PlayerControlView.VisibilityListener) visibility ->
                animateContentVisibility(visibility == View.VISIBLE));
        onVideoReady();
    }

    /** Another quality: the old one stops where it is. */
    @Override
    protected void onSourceChanged() {
        player.stop();
    }

    @Override
    protected void onVideoReady() {
        // On the first load the player has no item yet and reports 0, so playback starts from the
        // beginning; a later load resumes at the same position.
        long position = player.getCurrentPosition();
        player.setMediaItem(MediaItem.fromUri(getVideoUri()), position);
        player.prepare();
        player.play();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
