package privacy;

/**
 * The ad consent (privacy options) form of the ads service.
 */
public class PrivacyOptions {

    /** Told once the form is done with, whether or not it was shown. */
    public interface Listener {
        void onComplete(PrivacyResult result);
    }
}
