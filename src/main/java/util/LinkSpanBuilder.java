/*
 * Builds one spannable text from plain and linked parts in call order, with each appendLink
 * marking only its own part with a span that draws it in the link colour and passes clicks to its
 * listener. applyTo shows the text and turns on link tapping.
 */
package util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Builds a text of plain parts and links that run a click listener.
 */
public class LinkSpanBuilder {
    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private final int linkColor;
    private final int pressedColor;
    private final boolean underline;

    public LinkSpanBuilder(int linkColor, int pressedColor, boolean underline) {
        this.linkColor = linkColor;
        this.pressedColor = pressedColor;
        this.underline = underline;
    }

    public LinkSpanBuilder appendText(CharSequence part) {
        text.append(part);
        return this;
    }

    public LinkSpanBuilder appendLink(CharSequence part, final View.OnClickListener listener) {
        // The link starts where the text ends now: after "See " (4 chars), a link "here" covers 4
        // to 8.
        int start = text.length();
        text.append(part);
        // Exclusive at both ends, so text appended after the link does not widen it.
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                // The constructor's colour and underline choice replace the default link look.
                paint.setColor(linkColor);
                paint.setUnderlineText(underline);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /** Shows the text in the view with clickable links; a pressed link gets the pressed colour. */
    public void applyTo(TextView view) {
        view.setText(text);
        view.setHighlightColor(pressedColor);
        // Without this movement method the spans are drawn but taps never reach onClick.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
