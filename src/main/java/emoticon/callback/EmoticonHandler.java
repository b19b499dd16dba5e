package emoticon.callback;

/** Draws emoticons in place of the system font; without one (null) the font's own are shown. */
public interface EmoticonHandler {
}
