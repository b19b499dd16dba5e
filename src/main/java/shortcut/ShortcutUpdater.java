package shortcut;

import sync.SyncHelper;

/**
 * Applies the presence settings the settings screen changed.
 */
public class ShortcutUpdater {

    /** The "forever online" setting changed: start or stop keeping the account online. */
    public static void update() {
        SyncHelper.update();
    }
}
