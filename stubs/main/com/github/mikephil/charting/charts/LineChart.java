// Stand-in for MPAndroidChart's LineChart (not served here), a renderer that is not rebuilt: it
// draws the values it is given as one line, and holds only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] values = new int[0];

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x3f, 0x7f, 0xc0));
        paint.setStrokeWidth(4);
    }

    /** The points of the line, left to right. */
    public void setValues(int[] values) {
        this.values = values.clone();
        invalidate();
    }

    public int[] getValues() {
        return values.clone();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int max = 1;
        for (int value : values) {
            max = Math.max(max, value);
        }
        float step = values.length > 1 ? (float) getWidth() / (values.length - 1) : 0;
        for (int i = 1; i < values.length; i++) {
            canvas.drawLine((i - 1) * step, getHeight() * (1 - (float) values[i - 1] / max),
                    i * step, getHeight() * (1 - (float) values[i] / max), paint);
        }
    }
}
