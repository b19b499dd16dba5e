/*
 * getItemOffsets reserves headerHeight of empty space above each row that starts a section, and
 * onDrawOver paints the bands into those gaps, then paints the pinned band over the first visible
 * row. Labels are read again from the ItemSelection on every pass, from its selected ids or its
 * items depending on labelsFromSelectedIds. They must line up with adapter positions; a position
 * past the end of the labels counts as unlabelled. The adapter observer forces the offsets to be
 * recomputed when rows change.
 */
package decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welvevik.reader.R;

import java.util.List;

import app.newsfeed.BaseAdapter2;
import app.newsfeed.ItemSelection;

/**
 * Section headers over a list, from one label per row: a row whose label differs from the row
 * before it gets a header band with the label above it ("A", "B", ... or "Today", "Next
 * birthdays"). The band of the topmost section stays pinned at the top of the list while its rows
 * scroll, and is pushed away by the next section's band. Rows with an empty label get no band.
 * Made by {@link ListDecorationBuilder}.
 */
public class ListDecoration extends RecyclerView.ItemDecoration {

    private final RecyclerView recyclerView;
    private final ItemSelection selection;
    /**
     * True when the builder's setSelection was used; false for setSectionSource or
     * setItemSelection.
     */
    private final boolean labelsFromSelectedIds;
    private final int headerHeight;
    private final int textPadding;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Rect textBounds = new Rect();

    ListDecoration(RecyclerView recyclerView, BaseAdapter2<?> adapter, ItemSelection selection, boolean labelsFromSelectedIds) {
        this.recyclerView = recyclerView;
        this.selection = selection;
        this.labelsFromSelectedIds = labelsFromSelectedIds;

        Context context = recyclerView.getContext();
        // The same height is both the gap reserved above a section's first row and the drawn
        // band's height, so a band exactly fills its gap.
        headerHeight = context.getResources().getDimensionPixelSize(R.dimen.list_section_header_height);
        textPadding = context.getResources().getDimensionPixelSize(R.dimen.list_row_padding_wide);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The fallback is used when the theme has no colour value for the attribute.
        textPaint.setColor(resolveColor(context, androidx.appcompat.R.attr.colorAccent, 0xFF5181B8));
        backgroundPaint.setColor(resolveColor(context, R.attr.themeBackground,
                context.getResources().getColor(R.color.window_light)));

        if (adapter != null) {
            // the bands depend on the labels of the rows, so they are laid out again on any change
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    final RecyclerView list = ListDecoration.this.recyclerView;
                    // RecyclerView throws if item decorations are invalidated during layout, so
                    // the call is deferred to the next message loop pass.
                    if (list.isComputingLayout()) {
                        list.post(new Runnable() {
                            @Override
                            public void run() {
                                list.invalidateItemDecorations();
                            }
                        });
                    } else {
                        list.invalidateItemDecorations();
                    }
                }

                // Inserting or removing rows shifts the labels of every later row, so section
                // starts can move anywhere; this is handled as a full change.
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    onChanged();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    onChanged();
                }
            });
        }
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // Only a colour-typed value is accepted; a reference or any other type falls back.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return fallback;
    }

    private List<String> labels() {
        return labelsFromSelectedIds ? selection.getSelectedIds() : selection.getItems();
    }

    /**
     * A position out of range yields null, which startsSection treats like an empty label, so a
     * labels list shorter than the adapter is tolerated.
     */
    private static String labelAt(List<String> labels, int position) {
        return position >= 0 && position < labels.size() ? labels.get(position) : null;
    }

    /** Whether the row at this position starts a section (and so gets a band). */
    static boolean startsSection(List<String> labels, int position) {
        String label = labelAt(labels, position);
        if (TextUtils.isEmpty(label)) {
            return false;
        }
        // Example: for labels ["A","A","B"], positions 0 and 2 start sections. For ["","A"],
        // position 1 starts one because "" differs from "A".
        return position == 0 || !TextUtils.equals(label, labelAt(labels, position - 1));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Rows that are being removed have NO_POSITION and get no gap.
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && startsSection(labels(), position)) {
            outRect.set(0, headerHeight, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        List<String> labels = labels();
        if (labels.isEmpty() || parent.getChildCount() == 0) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // the bands above section starts
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && startsSection(labels, position)) {
                // getTop excludes the decoration offset, so the band ends exactly at the row's top
                // margin, inside the reserved gap.
                int bottom = child.getTop() - ((RecyclerView.LayoutParams) child.getLayoutParams()).topMargin;
                drawBand(canvas, labels.get(position), left, right, bottom - headerHeight);
            }
        }

        // the pinned band of the topmost section, pushed up by the next section's band
        View first = parent.getChildAt(0);
        // A first child with NO_POSITION gets a null label here, so no pinned band is drawn.
        int firstPosition = parent.getChildAdapterPosition(first);
        String label = labelAt(labels, firstPosition);
        if (TextUtils.isEmpty(label)) {
            return;
        }
        int top = parent.getPaddingTop();
        // Only the nearest following section start can push the pinned band, hence the break after
        // the first one found.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && startsSection(labels, position)) {
                int nextBandTop = child.getTop() - headerHeight;
                if (nextBandTop < top + headerHeight) {
                    // Example: with headerHeight 48, top padding 0 and the next section row's top
                    // at 80, nextBandTop is 32 < 48. The pinned band then spans -16 to 32 and ends
                    // where the next band begins.
                    top = nextBandTop - headerHeight;
                }
                break;
            }
        }
        drawBand(canvas, label, left, right, top);
    }

    private void drawBand(Canvas canvas, String label, int left, int right, int top) {
        canvas.drawRect(left, top, right, top + headerHeight, backgroundPaint);
        // textBounds is reused between calls, so drawing allocates no Rect per band.
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        // This centres the glyphs vertically. Example: with headerHeight 48 and bounds from -14 to
        // 4 (height 18), the baseline is top+29 and the text spans top+15 to top+33.
        float baseline = top + (headerHeight + textBounds.height()) / 2f - textBounds.bottom;
        canvas.drawText(label, left + textPadding, baseline, textPaint);
    }
}
