package app.newsfeed;

/** Counts that a tabbed screen of lists shows in its tabs' titles. */
public final class TabCountCallbacks {

    /** A screen with an "All" and a "Friends" tab whose titles carry their lists' counts. */
    public interface TabCountListener {

        void onAllCountChanged(int count);

        void onFriendsCountChanged(int count);
    }

    private TabCountCallbacks() {
    }
}
