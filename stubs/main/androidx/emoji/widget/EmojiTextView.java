// Stand-in for androidx.emoji.widget.EmojiTextView (androidx.emoji, not served here): a plain
// AppCompatTextView; emoji are drawn by the platform's own font.
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view for text with emoji.
 */
public class EmojiTextView extends AppCompatTextView {

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
