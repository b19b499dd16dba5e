/*
 * Draws a bitmap frame scaled to fit the view's width or height while keeping its aspect ratio,
 * anchored at the top-left. It draws centered red status text when hasFrame is false or when
 * showError is set. The constructor prepares the paints once and stores the display density in a
 * static field used by dpToPx. Detaching from the window clears the running flag and interrupts
 * the animation thread if one exists.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {

    private int width;
    private int height;
    private boolean showError = false;
    private Paint overlayPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint framePaint = new Paint();
    private Bitmap frame;
    private Thread animThread;
    private boolean hasFrame = false;
    private boolean running = true;
    private Rect destRect = new Rect();
    private boolean decoding = false;

    private final Object lock = new Object();

    /**
     * This is static, so all instances share the density written by the most recent constructor.
     * dpToPx returns 0 until one has run.
     */
    private static float density;

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        density = getResources().getDisplayMetrics().density;
        framePaint.setFilterBitmap(true);
        textPaint.setColor(Color.RED);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(dpToPx(15));
        overlayPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Marks the view as stopped and interrupts the animation thread, if one was started.
        running = false;

        if (animThread != null) {
            animThread.interrupt();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!hasFrame) {
            String s = "error1";
            float textWidth = textPaint.measureText(s);
            // Text height is the ascent magnitude plus the descent. The baseline is placed half
            // that height above the vertical center.
            float textHeight = Math.abs(textPaint.ascent()) + textPaint.descent();

            canvas.drawText(s, canvas.getWidth() / 2 - textWidth / 2f, canvas.getHeight() / 2 - textHeight / 2f, textPaint);
        } else {
            if (frame != null) {
                float viewRatio = canvas.getWidth() / (float) canvas.getHeight();
                float imageRatio = frame.getWidth() / (float) frame.getHeight();
                // A view that is relatively narrower than the image fits to its width. For
                // example, a 400x400 canvas and an 800x400 frame give ratios 1 and 2, so dest is
                // 400x200.
                if (viewRatio < imageRatio) {
                    destRect.set(0, 0, canvas.getWidth(), (int) ((canvas.getWidth() / (float) frame.getWidth()) * frame.getHeight()));
                } else {
                    destRect.set(0, 0, (int) ((canvas.getHeight() / (float) frame.getHeight()) * frame.getWidth()), canvas.getHeight());
                }

                canvas.drawBitmap(frame, null, destRect, framePaint);
            }

            if (showError) {
                // overlayPaint is opaque black, so the error overlay hides the frame completely.
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), overlayPaint);

                String s = "error2";
                float textWidth = textPaint.measureText(s);
                float textHeight = Math.abs(textPaint.ascent()) + textPaint.descent();

                canvas.drawText(s, canvas.getWidth() / 2 - textWidth / 2f, canvas.getHeight() / 2 - textHeight / 2f, textPaint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A stored size takes priority. Otherwise the parent's measured width is kept and the
        // height is fixed at 100 dp.
        if (this.width != 0 && this.height != 0) {
            setMeasuredDimension(this.width, this.height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), dpToPx(100));
        }
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel; for example, 15 dp at density 2.0 gives 30 px.
        return Math.round(dp * density);
    }
}
