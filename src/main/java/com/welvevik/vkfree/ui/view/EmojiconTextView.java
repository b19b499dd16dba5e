/*
 * Shows text with emoji support and, when the emoji attribute is on, turns directional-mark
 * segments, hashtags and web URLs into clickable link spans. Every setText call copies the text
 * into a SpannableStringBuilder. linkify scans it with up to three patterns and attaches one span
 * per match. Tapping a span stores its URL as this view's tag instead of opening it. initialize
 * reads the attribute before setting the current text again, because the superclass constructor
 * sets text while emojiEnabled is still false.
 */
package com.welvevik.vkfree.ui.view;

import android.util.Patterns;
import resources.StyleableAttrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.emoji.widget.EmojiTextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiconTextView extends EmojiTextView {

    /**
     * One pending link: the span's range in the text, the span object, and the matched text that
     * becomes its URL.
     */
    private static class SpanEntry {
        public int start;
        public int end;
        public URLSpan span;
        public CharSequence text;
    }

    /**
     * Captures the text between two directional marks. The lazy .*? stops each match at the
     * nearest closing mark.
     */
    private static Pattern directionalPattern = Pattern.compile("\u200E(.*?)\u200E");
    /**
     * A hashtag is # followed by Cyrillic-block letters, Latin letters, digits, underscores or
     * hyphens.
     */
    private static Pattern hashtagPattern = Pattern.compile("(#[\u0400-\u04ffa-zA-Z0-9_-]+)");

    private boolean emojiEnabled;

    /**
     * Reused by every linkify call and cleared first, so it holds only the matches for the latest
     * text.
     */
    private ArrayList<SpanEntry> spans = new ArrayList<SpanEntry>();

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    /**
     * With hasSurroundingChars, the first and last matched characters are dropped from the URL
     * text, while the span still covers the whole match. For example, a mark, "ab", and a mark at
     * 0..4 yield URL "ab" with span 0..4.
     */
    private final void addLinkSpans(final ArrayList<SpanEntry> spans, final Spannable s, Pattern p, final boolean hasSurroundingChars) {
        Matcher m = p.matcher(s);
        while (m.find()) {
            int start = m.start();
            int end = m.end();

            SpanEntry spanEntry = new SpanEntry();
            if (hasSurroundingChars) {
                spanEntry.text = s.subSequence(start + 1, end - 1);
            } else {
                spanEntry.text = s.subSequence(start, end);
            }
            spanEntry.span = new MyURLSpan(spanEntry.text.toString());
            spanEntry.start = start;
            spanEntry.end = end;

            spans.add(spanEntry);
        }
    }

    private void initialize(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.Emojicon);
            emojiEnabled = a.getBoolean(0, false);
            a.recycle();
        }

        int defaultColor = getLinkTextColors().getDefaultColor();
        // The pressed link color is derived from the default link color, and every other state
        // uses the default unchanged.
        final int[] colors = new int[]{defaultColor + 1, defaultColor};
        final int[][] states = new int[][]{new int[]{android.R.attr.state_pressed},
                                            new int[]{}};

        setLinkTextColor(new ColorStateList(states, colors));
        setHighlightColor(TheApp.getInstance().getResources().getColor(R.color.gray_background));

        // Setting the current text again sends it through the overridden setText now that
        // emojiEnabled is known.
        setText(getText());
    }

    public void linkify(Spannable s) {
        final String text = s.toString();
        spans.clear();;

        // Each pattern scan is skipped when a quick indexOf test finds no character that the
        // pattern needs.
        if (text.indexOf(8206) > -1) {
            addLinkSpans(spans, s, directionalPattern, true);
        }

        if (text.indexOf('#') > -1) {
            addLinkSpans(spans, s, hashtagPattern, false);
        }

        if (text.indexOf('.') > -1) {
            addLinkSpans(spans, s, Patterns.WEB_URL, false);
        }

        // Spans are attached only after all scans finish, so matches from different patterns that
        // overlap each get their own span.
        for (int i = 0; i < spans.size(); i++) {
            SpanEntry spanEntry = spans.get(i);
            s.setSpan(spanEntry.span, spanEntry.start, spanEntry.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null becomes empty text, so the builder always receives a value.
        if (text == null) {
            text = "";
        }

        // The try covers both linkify and the superclass call. On failure, a fresh builder is made
        // from the original text, so any spans already added to ssb are dropped.
        try {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            if (emojiEnabled) {
                linkify(ssb);
            }
            super.setText(ssb, type);
        } catch (ArrayIndexOutOfBoundsException err) {
            // fallback to non-linkify text

            super.setText(new SpannableStringBuilder(text), type);
        }
    }

    private class MyURLSpan extends URLSpan {

        public MyURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            // A tap only records the span's URL as the view tag. The superclass is not called, so
            // no link opens here.
            setTag(getURL());
        }
    }
}
