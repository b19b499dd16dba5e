package util;

import com.welvevik.vkfree.ui.adapter.CommunityAdapter;

import java.util.Comparator;

/**
 * Orders events for a list with an upcoming and a past section: the upcoming ones (starting now or
 * later) first, soonest first, then the past ones, latest first.
 */
public class EventStartComparator implements Comparator<CommunityAdapter.CommunityHolder> {
    private final long now;

    /** now: the time in seconds. */
    public EventStartComparator(long now) {
        this.now = now;
    }

    @Override
    public int compare(CommunityAdapter.CommunityHolder a, CommunityAdapter.CommunityHolder b) {
        boolean aUpcoming = a.startDate >= now;
        boolean bUpcoming = b.startDate >= now;
        if (aUpcoming != bUpcoming) {
            return aUpcoming ? -1 : 1;
        }
        return aUpcoming ? Long.compare(a.startDate, b.startDate) : Long.compare(b.startDate, a.startDate);
    }
}
