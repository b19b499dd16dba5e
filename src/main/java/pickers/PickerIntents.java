package pickers;

import android.content.Intent;
import android.text.TextUtils;

import java.io.File;

/**
 * Intents that let the user pick a file or video from another app, and the check of what comes
 * back.
 */
public class PickerIntents {

    /** Any openable file. */
    public static Intent createFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** An openable video. */
    public static Intent createVideoIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** Whether the picked path can be read: a content Uri, or a file that exists. */
    public static boolean isValidPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("content://")) {
            return true;
        }
        File file = new File(path);
        return file.isFile() && file.canRead();
    }
}
