/*
 * A compound view for an optional date and time held as epoch millis in date, where 0 means none.
 * It shows a single button while no valid date is set, and separate date and time buttons once one
 * is set at or after minDate. Each button opens a date or time dialog fragment on the host
 * activity's fragment manager, tagged with this view's tag. updateDate and updateTime merge a
 * picked date or time into the stored value and pass the result through setDate, which clamps it
 * and refreshes the display. date and minDate survive state save and restore.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.dialog.DatePickerDialogFragment;
import app.dialog.TimePickerDialogFragment;
import resources.StyleableAttrs;

public class TimePickerView extends LinearLayout {

    private long date = 0;
    /**
     * Lower bound applied by setDate; setMinDate alone neither clamps the current date nor
     * refreshes the display.
     */
    private long minDate = 0;

    private TextView noDateButton;
    private TextView timeButton;
    private TextView dateButton;

    private View dateTimeContainer;
    private TextView dateTimeLabel;

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        View.inflate(getContext(), R.layout.event_time_picker, this);

        noDateButton = (TextView) findViewById(R.id.no_date_and_time_btn);

        dateTimeContainer = findViewById(R.id.date_and_time_container);
        dateTimeLabel = (TextView) findViewById(R.id.date_and_time_label);
        dateButton = (TextView) findViewById(R.id.date_btn);
        timeButton = (TextView) findViewById(R.id.time_btn);

        // Attribute indexes into StyleableAttrs.TimePickerView: 1 is the empty-state button text,
        // 0 the label, and 2 a text color shared by the label and both buttons.
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, StyleableAttrs.TimePickerView, defStyle, 0);

            String title = a.getString(1);
            if (title != null) {
                noDateButton.setText(title);
            }

            String label = a.getString(0);
            if (label != null) {
                dateTimeLabel.setText(label);
            }

            if (a.hasValue(2)) {
                ColorStateList color = a.getColorStateList(2);
                if (color != null) {
                    dateTimeLabel.setTextColor(color);
                    dateButton.setTextColor(color);
                    timeButton.setTextColor(color);
                }
            }

            a.recycle();
        }

        noDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no date set, the dialog opens at the current time.
                final long activeTime = date == 0 ? System.currentTimeMillis() : date;
                try {
                    final DatePickerDialogFragment frag = DatePickerDialogFragment.newInstance(activeTime);
                    // getTag() must be non-null and the context must be an AppCompatActivity;
                    // otherwise the exception is swallowed and no dialog appears.
                    frag.show(getFragmentManager(), getTag().toString());
                } catch (Exception e) {
                    //ignore
                }
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final long activeTime = date == 0 ? System.currentTimeMillis() : date;
                try {
                    final DatePickerDialogFragment frag = DatePickerDialogFragment.newInstance(activeTime);
                    frag.show(getFragmentManager(), getTag().toString());
                } catch (Exception e) {
                    //ignore
                }
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from now and switches to the stored date when one is set.
                final Calendar c = Calendar.getInstance();
                if (date != 0) {
                    c.setTimeInMillis(date);
                }
                try {
                    final TimePickerDialogFragment frag = TimePickerDialogFragment.newInstance(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                    frag.show(getFragmentManager(), getTag().toString());
                } catch (Exception e) {
                    //ignore
                }
            }
        });

        updateDisplay();
    }

    private void updateDisplay() {
        // Only a date that is set (not 0) and at or above minDate shows the buttons.
        if (date != 0 && date >= minDate) {
            // Formats with the configuration locale, so month names follow the app's language.
            dateButton.setText(new SimpleDateFormat("dd MMMM yyyy", TheApp.getContext().getResources().getConfiguration().locale).format(date));
            timeButton.setText(new SimpleDateFormat("HH:mm", TheApp.getContext().getResources().getConfiguration().locale).format(date));

            noDateButton.setVisibility(View.GONE);
            dateTimeContainer.setVisibility(View.VISIBLE);
        } else {
            noDateButton.setVisibility(View.VISIBLE);
            dateTimeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Set Real Calendar Date
     */
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        // Keeps the time of day from the stored date, or from now when unset. monthOfYear is
        // 0-based, as in Calendar.
        final Calendar c = Calendar.getInstance();
        if (date != 0) {
            c.setTimeInMillis(date);
        }
        c.set(year, monthOfYear, dayOfMonth);
        setDate(c.getTimeInMillis());
    }

    public void updateTime(int hourOfDay, int minute) {
        final Calendar c = Calendar.getInstance();
        if (date != 0) {
            c.setTimeInMillis(date);
        }
        // Seconds and milliseconds carry over from the stored date or from now.
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        setDate(c.getTimeInMillis());
    }

    /**
     * Written as date then minDate and read back in the same order; the two must stay in step.
     */
    static class SavedState extends BaseSavedState {
        long date;
        long minDate;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            date = in.readLong();
            minDate = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(date);
            out.writeLong(minDate);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state saved by something else goes to the superclass untouched.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        date = ss.date;
        minDate = ss.minDate;
        updateDisplay();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.date = date;
        ss.minDate = minDate;
        return ss;
    }

    public long getDate() {
        return date;
    }

    /**
     * Values below minDate are raised to it; for example, minDate 1000 and date 500 store 1000.
     * While minDate is positive, passing 0 also becomes minDate, so the date cannot be cleared.
     */
    public void setDate(long date) {
        this.date = date;
        if (this.date < minDate) {
            this.date = minDate;
        }
        updateDisplay();
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    FragmentManager getFragmentManager() {
        // Assumes the view's context is an AppCompatActivity; the click handlers catch the failure
        // when it is not.
        return ((AppCompatActivity) getContext()).getSupportFragmentManager();
    }

    public void setMinDate(long date) {
        this.minDate = date;
    }
}
