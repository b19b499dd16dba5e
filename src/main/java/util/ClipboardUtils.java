package util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

/**
 * Copies links and texts (a profile or community page's address, a post's id) to the clipboard.
 */
public final class ClipboardUtils {

    private ClipboardUtils() {
    }

    /**
     * Copies the page address built from the short name ("durov" gives "https://vk.com/durov"),
     * labelled with the page's title, and shows the link-copied toast. Nothing happens without a
     * short name.
     */
    public static void copyLink(String screenName, String title) {
        if (TextUtils.isEmpty(screenName)) {
            return;
        }
        Context context = TheApp.getAppContext();
        String link = context.getString(R.string.clipboard_link_base) + screenName;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(TextUtils.isEmpty(title) ? link : title, link));
        Toast.makeText(context, String.format(context.getString(R.string.label_link_copy_toast), link),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the text (such as a post's "wall-5_12") to the clipboard, labelled with label or, when
     * that is null, the text itself, and shows the link-copied toast. Nothing happens for an empty
     * text.
     */
    public static void copyText(CharSequence text, String label) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Context context = TheApp.getAppContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label != null ? label : text, text));
        Toast.makeText(context, String.format(context.getString(R.string.label_link_copy_toast), text),
                Toast.LENGTH_SHORT).show();
    }
}
