package app.community;

/**
 * A screen with a tab of the user's groups and one of the user's events, whose titles carry how
 * many each list holds.
 */
public interface CommunityCountersListener {

    void onGroupsChanged(int count);

    void onEventsChanged(int count);

    void onEventsCleared(int count);

    default void onGroupsCount(int count) {
        onGroupsChanged(count);
    }

    default void onEventsCount(int count) {
        onEventsChanged(count);
    }
}
