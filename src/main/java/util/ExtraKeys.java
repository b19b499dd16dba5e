package util;

/**
 * Keys of the extras the document screens hand back.
 */
public final class ExtraKeys {

    /** The document picked on the documents screen; read back as the picked attachment. */
    public static final String DOCUMENT = IntentExtras.ATTACHMENT;

    private ExtraKeys() {
    }
}
