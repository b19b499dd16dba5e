package util;

/**
 * Keys of the extras the screens put into the result Intents they hand back.
 */
public final class Extras {

    /** The photo picked on a photo list opened for picking (a VKApiPhoto). */
    public static final String PHOTO = "extra.photo";

    private Extras() {
    }
}
