package emoticon.callback;

import com.kevalpatel2106.emoticongifkeyboard.emoticons.Emoticon;

/** Told when the user picks an emoticon. */
public interface EmoticonListener {
    void onEmoticonSelected(Emoticon emoticon);
}
