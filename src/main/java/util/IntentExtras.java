package util;

/**
 * Keys of the extras that carry results between screens.
 */
public final class IntentExtras {

    /**
     * The attachment a picker hands back (a photo or a document). The photo pickers' key, so one
     * result reader takes what any picker returns.
     */
    public static final String ATTACHMENT = Extras.PHOTO;

    private IntentExtras() {
    }
}
