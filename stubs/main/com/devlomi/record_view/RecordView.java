/*
 * Stand-in for the unserved record-view library's RecordView: a microphone button. Holding it
 * records; letting go reports the recording's length, or that it was too short (under a second);
 * a touch that is cancelled (slid away) reports a cancel.
 */
package com.devlomi.record_view;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import recorder.RecordListener;

public class RecordView extends TextView {
    private RecordListener listener;
    private long pressedAt;

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText("\uD83C\uDFA4");
        setContentDescription("Record");
    }

    public void setRecordButtonColor(int color) {
        setTextColor(color);
    }

    public void setSmallMicColor(int color) {
        setBackgroundColor(Color.argb(40, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * The text becomes only the hint, which a TextView shows only while its text is empty, so with
     * the microphone text nothing appears, unlike the library, which shows this slide-to-cancel
     * label while recording.
     */
    public void setSlideToCancelText(String text) {
        setHint(text);
    }

    public void setOnRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedAt = SystemClock.uptimeMillis();
                listener.onRecordStart();
                return true;
            case MotionEvent.ACTION_UP:
                long duration = SystemClock.uptimeMillis() - pressedAt;
                if (duration < 1000) {
                    listener.onRecordTooShort();
                } else {
                    listener.onRecordFinish(duration);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                listener.onCancel();
                return true;
            default:
                return true;
        }
    }
}
