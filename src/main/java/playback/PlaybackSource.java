package playback;

/** Where a player takes its media from when it has a source of its own; the story players have none. */
public interface PlaybackSource {
}
