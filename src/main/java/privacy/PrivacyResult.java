package privacy;

/**
 * How a privacy options (ad consent) request ended.
 */
public class PrivacyResult {
    /** True when the options form was shown to the user. */
    public final boolean formShown;
    /** Why the form couldn't be shown; null when nothing went wrong. */
    public final String error;

    public PrivacyResult(boolean formShown, String error) {
        this.formShown = formShown;
        this.error = error;
    }
}
