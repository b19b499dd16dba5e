package wall;

import android.app.Activity;

import app.newsfeed.HeaderAdapter;
import helpers.AdsManager;

/**
 * The ads of a wall: once enabled, it asks the ads service for an ad each time the wall is shown
 * and places the first one it gets in the wall's list.
 */
public class WallHelper {
    private final Activity activity;
    private final boolean isCommunity;
    private HeaderAdapter adapter;
    private boolean adsEnabled;
    private boolean adPlaced;

    public WallHelper(Activity activity, boolean isCommunity) {
        this.activity = activity;
        this.isCommunity = isCommunity;
    }

    /** The wall's list, where an ad would go. */
    public void setAdapter(HeaderAdapter adapter) {
        this.adapter = adapter;
    }

    /** Lets ads into the wall's list from now on. */
    public void enableAds() {
        adsEnabled = true;
        placeAd();
    }

    /** The wall is shown again: an ad may have become available. */
    public void resume() {
        if (adsEnabled) {
            placeAd();
        }
    }

    private void placeAd() {
        if (!adPlaced && adapter != null && AdsManager.getInstance(activity.getApplicationContext())
                .isAdAvailable(isCommunity ? "wall_community" : "wall_user")) {
            adPlaced = true;
            adapter.notifyDataSetChanged();
        }
    }
}
