package resources;

import com.welvevik.reader.R;

/** The attribute sets the app's own views read in their constructors, by the indexes they read. */
public final class StyleableAttrs {

    /** FontTextView: 0 its text colour, 1 its pressed and focused text colour. */
    public static final int[] FontTextView = R.styleable.FontTextView;

    private StyleableAttrs() {
    }
}
