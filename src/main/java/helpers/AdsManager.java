package helpers;

import android.app.Activity;
import android.content.Context;

import privacy.PrivacyOptions;
import privacy.PrivacyResult;

/**
 * The ads service. The ads SDK can't be had here, so this is a plain stand-in: it has no ads to
 * show and, with no ads, no consent for the user to revisit.
 */
public class AdsManager {
    private static AdsManager instance;

    private final Context context;

    private AdsManager(Context context) {
        this.context = context;
    }

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /** Whether the ads service has a consent form the user may open again: not without ads. */
    public boolean isPrivacyOptionsAvailable() {
        return false;
    }

    /** Opens the consent form; without an ads service there is none, so the listener hears so at once. */
    public void showPrivacyOptions(Activity activity, PrivacyOptions.Listener listener) {
        listener.onComplete(new PrivacyResult(false, "no ads service"));
    }

    /** Whether an ad is ready for the placement (e.g. "wall_user"): never, with the stand-in. */
    public boolean isAdAvailable(String placement) {
        return false;
    }
}
