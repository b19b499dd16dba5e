package resources;

import com.welvevik.reader.R;

/** The attribute sets the app's own views read in their constructors, by the indexes they read. */
public final class StyleableAttrs {

    /** FontTextView: 0 its text colour, 1 its pressed and focused text colour. */
    public static final int[] FontTextView = R.styleable.FontTextView;

    /** EmojiconTextView: 0 whether marked text, hashtags and web addresses become links. */
    public static final int[] Emojicon = R.styleable.Emojicon;

    /** TintImageView: 0 its normal tint, 1 its pressed and focused tint. */
    public static final int[] TintImageView = R.styleable.TintImageView;

    /** CustomProgressBarView: 0 its one arc colour, 1 its stroke width. */
    public static final int[] CustomProgressBarView = R.styleable.CustomProgressBarView;

    /** DialogItemsPickerView: 0 its entries, 1 its title. */
    public static final int[] DialogItemsPickerView = R.styleable.DialogItemsPickerView;

    /** TimePickerView: 0 its label, 1 its no-date text, 2 the colour of the label and buttons. */
    public static final int[] TimePickerView = R.styleable.TimePickerView;

    private StyleableAttrs() {
    }
}
