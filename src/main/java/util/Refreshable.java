package util;

/**
 * Content that can load itself again, e.g. a profile page after the profile changed. An
 * implementor overrides one of the two methods; the other calls it.
 */
public interface Refreshable {

    /** Loads the content again; by default the same as {@link #reload()}. */
    default void refresh() {
        reload();
    }

    /** Loads the content again; by default the same as {@link #refresh()}. */
    default void reload() {
        refresh();
    }
}
