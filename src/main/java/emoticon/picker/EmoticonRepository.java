/*
 * Lazily builds one shared repository holding 80 emoticons, one string per code point from U+1F600
 * to U+1F64F.
 */
package emoticon.picker;

import android.content.Context;

import com.kevalpatel2106.emoticongifkeyboard.emoticons.Emoticon;

import java.util.ArrayList;
import java.util.List;

/** The emoticons to pick from: Unicode's Emoticons block (U+1F600 to U+1F64F). */
final class EmoticonRepository {
    private static EmoticonRepository instance;
    private final List<Emoticon> all = new ArrayList<>();

    private EmoticonRepository() {
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
            // These code points lie above U+FFFF, so toChars returns a surrogate pair and each
            // string has length 2.
            all.add(new Emoticon(new String(Character.toChars(codePoint))));
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    static synchronized EmoticonRepository get(Context context) {
        if (instance == null) {
            instance = new EmoticonRepository();
        }
        return instance;
    }

    List<Emoticon> getAll() {
        // Callers get the repository's own list, so any change to it is seen by every caller.
        return all;
    }
}
