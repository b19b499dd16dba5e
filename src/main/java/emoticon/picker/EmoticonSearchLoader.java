package emoticon.picker;

import android.content.Context;

import com.kevalpatel2106.emoticongifkeyboard.emoticons.Emoticon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import emoticon.callback.EmoticonHandler;

/** Finds the emoticons whose Unicode name holds the search term ("smiling", "cat"). */
final class EmoticonSearchLoader {
    private final Context context;

    EmoticonSearchLoader(Context context) {
        this.context = context;
    }

    /** The handler may be null: the names are Unicode's either way. */
    List<Emoticon> searchEmoticons(String term, EmoticonHandler handler) {
        String word = term.trim().toUpperCase(Locale.ROOT);
        List<Emoticon> found = new ArrayList<>();
        for (Emoticon emoticon : EmoticonRepository.get(context).getAll()) {
            String name = Character.getName(emoticon.getUnicode().codePointAt(0));
            if (name != null && name.contains(word)) {
                found.add(emoticon);
            }
        }
        return found;
    }
}
