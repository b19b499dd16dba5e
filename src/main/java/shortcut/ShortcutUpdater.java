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

    /** The bot chat got a message: its launcher shortcut shows it and opens the chat. */
    public static void update(String text, int peerId) {
        android.content.Context context = com.welvevik.vkfree.TheApp.getContext();
        android.content.pm.ShortcutManager manager = context.getSystemService(android.content.pm.ShortcutManager.class);
        if (manager == null || android.text.TextUtils.isEmpty(text)) {
            return;
        }
        android.content.Intent chat = api.IntentFactory.chat(null, text, String.valueOf(peerId), false, 0)
                .setAction(android.content.Intent.ACTION_VIEW);
        manager.setDynamicShortcuts(java.util.Collections.singletonList(new android.content.pm.ShortcutInfo.Builder(context, "bot_chat")
                .setShortLabel(text.length() > 20 ? text.substring(0, 20) : text).setIntent(chat).build()));
    }
}
