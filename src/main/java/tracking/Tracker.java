package tracking;

import util.Analytics;

/**
 * Reports visits of the main screen to the analytics service.
 */
public class Tracker {

    /** The main screen was opened. */
    public static void track() {
        Analytics.logEvent("main_screen_open");
    }
}
