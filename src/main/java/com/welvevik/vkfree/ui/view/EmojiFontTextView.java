/*
 * Emoji-capable text view that takes its typeface from a layout attribute and recovers when
 * measuring throws IndexOutOfBoundsException. On failure, a copy of spanned text gets spaces
 * inserted around its spans, one span at a time, until a measure succeeds; the spaces are then
 * removed one by one, keeping any whose removal makes measuring fail again. Text without spans, or
 * where spacing never helps, is measured as a plain string.
 */
package com.welvevik.vkfree.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;

import com.welvevik.vkfree.AppResources;
import com.welvevik.vkfree.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class EmojiFontTextView extends EmojiconTextView {
    private static final String TAG = "EmojiFontTextView";

    public EmojiFontTextView(Context context) {
        super(context);
    }

    public EmojiFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public EmojiFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context, attrs);
    }

    protected void applyFont(Context context, AttributeSet attrs) {
        String fontFamily = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.FontTextView);
            // Index 0 is the first FontTextView styleable attribute, so that order must hold; an
            // unset attribute gives null, which matches no name below and keeps the inherited
            // typeface.
            fontFamily = a.getString(0);
            a.recycle();
        }

        if (isInEditMode()) {
            return;
        }

        if ("sans-serif".equals(fontFamily)) {
            setTypeface(FontUtils.getTypeface(context, Typeface.NORMAL));
        } else if ("sans-serif-bold".equals(fontFamily)) {
            setTypeface(FontUtils.getTypeface(context, Typeface.BOLD));
        } else if ("sans-serif-black".equals(fontFamily)) {
            setTypeface(FontUtils.getBlackTypeface(context));
        } else if ("sans-serif-light".equals(fontFamily)) {
            setTypeface(FontUtils.getLightTypeface(context));
        } else if ("sans-serif-medium".equals(fontFamily)) {
            setTypeface(FontUtils.getMediumTypeface(context));
        } else if ("condensed-regular".equals(fontFamily)) {
            setTypeface(FontUtils.getCondensedRegularTypeface(context));
        } else if ("condensed-bold".equals(fontFamily)) {
            setTypeface(FontUtils.getCondensedBoldTypeface(context));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            // measuring the text failed, retry with a span-aware fallback
            measureFallback(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureFallback(int widthMeasureSpec, int heightMeasureSpec) {
        final CharSequence text = getText();
        if (text instanceof Spanned) {
            // A SpannableStringBuilder copy can take inserted and removed spaces without editing
            // the current text in place.
            measureWithSpanFix(new SpannableStringBuilder(text),
                    widthMeasureSpec,
                    heightMeasureSpec);
        } else {
            measureString(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureWithSpanFix(SpannableStringBuilder text, int widthMeasureSpec, int heightMeasureSpec) {
        System.currentTimeMillis();
        // applied is true only if some remeasure succeeded; with no spans the loop never runs and
        // the result is empty.
        final SpaceInsertResult spanInsertResult = insertSpanSpaces(text, widthMeasureSpec, heightMeasureSpec);
        if (spanInsertResult.applied) {
            removeSpanSpaces(widthMeasureSpec, heightMeasureSpec, text, spanInsertResult);
        } else {
            // inserting spaces around spans did not help, measure plain text
            measureString(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private SpaceInsertResult insertSpanSpaces(SpannableStringBuilder text, int widthMeasureSpec, int heightMeasureSpec) {
        final int textLength = text.length();
        // Spans are kept as objects, not offsets, because each inserted space shifts positions;
        // their bounds are looked up again after every change.
        final Object[] spans = text.getSpans( 0, textLength, Object.class);
        final List<Object> spacedSpansStarts = new ArrayList<>(spans.length);
        final List<Object> spacedSpansEnd = new ArrayList<>(spans.length);
        for (Object span : spans) {
            final int spanStart = text.getSpanStart(span);
            // The character before the span is checked; a span starting at 0 gives -1, which
            // counts as needing a space, so one goes at the very front.
            if (needsSpaceAt(text, spanStart-1)) {
                text.insert(spanStart, " ");
                spacedSpansStarts.add(span);
            }

            // Read after the start insert, which may have moved the end; for a span ending at the
            // text's end this equals the length and a trailing space is added.
            final int spanEnd = text.getSpanEnd(span);
            if (needsSpaceAt(text, spanEnd)) {
                text.insert(spanEnd, " ");
                spacedSpansEnd.add(span);
            }

            try {
                // The first successful measure stops the loop, so spans later in the getSpans
                // order get no spaces.
                remeasure(text, widthMeasureSpec, heightMeasureSpec);
                return SpaceInsertResult.of(spacedSpansStarts, spacedSpansEnd);
            } catch (IndexOutOfBoundsException e) {
                // keep spacing the next span
            }
        }
        return SpaceInsertResult.empty();
    }

    private boolean needsSpaceAt(CharSequence text, int position) {
        // Only a literal space counts; a tab or an out-of-range position asks for a space.
        return position < 0 || position >= text.length()
                || text.charAt(position) != ' ';
    }

    @SuppressLint("WrongCall")
    private void remeasure(CharSequence text, int widthMeasureSpec, int heightMeasureSpec) {
        // Calling super.onMeasure rather than onMeasure lets a failure reach the caller instead of
        // re-entering this class's fallback.
        setText(text);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @SuppressLint("WrongCall")
    private void removeSpanSpaces(int widthMeasureSpec,
                                  int heightMeasureSpec,
                                  SpannableStringBuilder text,
                                  SpaceInsertResult spaceInsertResult) {

        for (Object span : spaceInsertResult.spacedEnds) {
            final int spanEnd = text.getSpanEnd(span);
            // The end space is the single character at the span's current end; if measuring then
            // throws, it is put back at the same offset.
            text.delete(spanEnd, spanEnd + 1);
            try {
                remeasure(text, widthMeasureSpec, heightMeasureSpec);
            } catch (IndexOutOfBoundsException e) {
                text.insert(spanEnd, " ");
            }
        }
        // measure again at the end unless the last removal was measured successfully
        boolean needsRemeasure = true;
        for (Object span : spaceInsertResult.spacedStarts) {
            final int spanStart = text.getSpanStart(span);
            text.delete(spanStart - 1, spanStart);
            try {
                remeasure(text, widthMeasureSpec, heightMeasureSpec);
                needsRemeasure = false;
            } catch (IndexOutOfBoundsException e) {
                text.insert(spanStart - 1, " ");
                needsRemeasure = true;
            }
        }

        // A failed removal puts the space back after the view took the failing text, and with no
        // start spaces the flag stays true, so the final text is set and measured here.
        if (needsRemeasure) {
            setText(text);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureString(int widthMeasureSpec, int heightMeasureSpec) {
        // toString drops every span, so this measure sees only the characters.
        remeasure(getText().toString(), widthMeasureSpec, heightMeasureSpec);
    }

    private static class SpaceInsertResult {
        public static SpaceInsertResult of(
                List<Object> spacedStarts, List<Object> spacedEnds) {
            return new SpaceInsertResult(true, spacedStarts, spacedEnds);
        }

        public static SpaceInsertResult empty() {
            // Both lists are null here, so readers must check applied first.
            return new SpaceInsertResult(false, null, null);
        }

        public final boolean applied;
        public final List<Object> spacedStarts;
        public final List<Object> spacedEnds;

        private SpaceInsertResult(boolean applied, List<Object> spacedStarts, List<Object> spacedEnds) {
            this.applied = applied;
            this.spacedStarts = spacedStarts;
            this.spacedEnds = spacedEnds;
        }
    }
}
