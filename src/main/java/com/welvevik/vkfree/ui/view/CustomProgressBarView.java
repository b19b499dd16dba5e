/*
 * Draws an indeterminate spinner as one arc whose start angle turns every frame while its length
 * shrinks and grows, and whose color fades one channel step at a time through a table of RGB
 * colors. initialize reads an optional color and stroke width from attributes. onSizeChanged sets
 * the arc bounds. onDraw advances the angle, sweep and color, draws, and then calls invalidate so
 * the next frame follows. Nothing is drawn until a size is known. A single color attribute
 * replaces the table with one row, which turns the fading off.
 */
package com.welvevik.vkfree.ui.view;

import util.DisplayUtils;
import resources.StyleableAttrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.Arrays;

public class CustomProgressBarView extends ProgressBar {

    private int startAngle = 0;
    /**
     * Largest arc value in degrees. arcSweep counts down from it to 0 and back up, and the arc
     * drawn is arcMax - arcSweep.
     */
    private int arcMax = 320;
    private int arcSweep = arcMax;
    private int strokeWidth;
    private Paint paint;
    private RectF arcBounds;
    private int[] currentColor = new int[] { 0, 0, 0 };
    private boolean growing = false;
    /**
     * Table row the current color is moving toward. It starts at 1 because initialize sets
     * currentColor to row 0.
     */
    private int colorIndex = 1;
    private int[][] colorTable = new int[][] {
            {224, 187, 63},  // yellow
            {224, 46, 25},   // red
            {39, 105, 227},  // blue
            {51, 130, 49}    // green
    };

    public CustomProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }


    public CustomProgressBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Moves one channel of currentColor a single unit toward the target row, so a red channel
     * going from 224 to 39 takes 185 frames. After a decrement the value is still at least the
     * target, so the second test cannot undo the first.
     */
    private void stepChannel(int channel) {
        if (currentColor[channel] > colorTable[colorIndex][channel]) {
            --currentColor[channel];
        }
        if (currentColor[channel] < colorTable[colorIndex][channel]) {
            ++currentColor[channel];
        }
    }

    private void initialize(Context context, AttributeSet attrs) {
        final int STROKE_WIDTH_DP = 5;

        // In a layout editor preview, all setup below is skipped.
        if (isInEditMode()) {
            return;
        }

        strokeWidth = DisplayUtils.dpToPx(STROKE_WIDTH_DP);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.CustomProgressBarView);

            ColorStateList colors = a.getColorStateList(0);
            // Attribute index 1 is the stroke width, and the dp default above is kept when it is
            // absent. The paint is configured after this so that it uses the final width.
            strokeWidth = (int) a.getDimension(1, strokeWidth);

            if (colors != null) {
                // A supplied color shrinks the table to one row. onDraw's length check then skips
                // updateColor, and the arc stays that color.
                colorTable = new int[1][3];
                int color = colors.getDefaultColor();
                colorTable[0][0] = Color.red(color);
                colorTable[0][1] = Color.green(color);
                colorTable[0][2] = Color.blue(color);
            }
            a.recycle();
        }

        // init paint
        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, colorTable[0][0], colorTable[0][1], colorTable[0][2]));

        // currentColor starts as a copy of row 0, so stepping it never changes the table itself.
        currentColor = Arrays.copyOf(colorTable[0], colorTable[0].length);
    }

    private void updateColor() {
        stepChannel(0);
        stepChannel(1);
        stepChannel(2);

        // Once all three channels match the target, the target moves to the next row, wrapping
        // from the last row back to row 0.
        if (currentColor[0] == colorTable[colorIndex][0]
                && currentColor[1] == colorTable[colorIndex][1]
                && currentColor[2] == colorTable[colorIndex][2]) {
            if (colorIndex == colorTable.length - 1) {
                colorIndex = 0;
            } else {
                colorIndex++;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (arcBounds == null) {
            return;
        }

        // The angle turns 15 degrees per frame while arcSweep rises and 5 while it falls. Each
        // step is below 360, so one subtraction keeps the angle in 0..359.
        if (growing) {
            startAngle += 15;
        } else {
            startAngle += 5;
        }
        if (startAngle >= 360) {
            startAngle -= 360;
        }

        if (!growing) {
            arcSweep -= 5;
        } else {
            arcSweep += 5;
        }
        // arcSweep moves in steps of 5 from 320, so it reaches exactly 0 and 320, and the
        // direction flips there. The equality test depends on arcMax being a multiple of 5.
        if (arcSweep == 0 || arcSweep == arcMax) {
            growing = !growing;
        }

        if (colorTable.length > 1) {
            updateColor();
        }
        paint.setColor(Color.argb(255, currentColor[0], currentColor[1], currentColor[2]));
        // The drawn length is arcMax - arcSweep. For example, arcSweep 300 draws a 20 degree arc,
        // and arcSweep 0 draws the full 320.
        canvas.drawArc(arcBounds, startAngle, arcMax - arcSweep, false, paint);

        // Each frame asks for another draw, which keeps the animation going for as long as the
        // view keeps drawing.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Insetting by the stroke width keeps the round-capped stroke inside the view. For
        // example, a 100 px view with a 10 px stroke gets bounds 9..91 on each axis.
        arcBounds = new RectF(strokeWidth - 1, strokeWidth - 1, w - strokeWidth + 1, h - strokeWidth + 1);
    }
}
