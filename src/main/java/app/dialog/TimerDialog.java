/*
 * newInstance keeps the dialog id, the start time and the earliest date in the arguments, and
 * onCreateDialog builds the two pickers from them. One Calendar first seeds the pickers with the
 * start time. Later the OK button sets that same Calendar to the chosen fields. Both buttons end
 * in report, which passes the time and the dialog id on to the activity.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;

import java.util.Calendar;

/**
 * Picks the date and time a post is published at, no earlier than the given now. OK hands the
 * chosen time in milliseconds (a Long) to a DialogListener activity, "Now" hands 0 (publish at once).
 */
public class TimerDialog extends DialogFragment {

    public static TimerDialog newInstance(int dialogId, long date, long now) {
        TimerDialog dialog = new TimerDialog();
        Bundle args = new Bundle();
        args.putInt("arg.id", dialogId);
        args.putLong("arg.date", date);
        args.putLong("arg.now", now);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id comes back with onConfirm, so one listener can tell several dialogs apart.
        final int dialogId = getArguments().getInt("arg.id");
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getArguments().getLong("arg.date"));

        final DatePicker datePicker = new DatePicker(getActivity());
        // Dates before "now" cannot be picked. The time picker has no such limit.
        datePicker.setMinDate(getArguments().getLong("arg.now"));
        // Calendar months are 0-based, and DatePicker uses the same numbering, so the month passes
        // through unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(true);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_publish_at)
                .setView(layout)
                .setPositiveButton(R.string.button_ok, (d, which) -> {
                    // Reuses the seeded Calendar and sets seconds to 0. For example, a pick of 12
                    // May, 14:30 gives that day at 14:30:00.
                    calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getHour(), timePicker.getMinute(), 0);
                    report(dialogId, calendar.getTimeInMillis());
                })
                .setNeutralButton(R.string.label_publish_now, (d, which) -> report(dialogId, 0L))
                .create();
    }

    private void report(int dialogId, long time) {
        // If the activity is not a DialogListener, the choice is dropped. The time is boxed
        // because onConfirm takes an Object.
        if (getActivity() instanceof DialogListener) {
            ((DialogListener) getActivity()).onConfirm(dialogId, Long.valueOf(time));
        }
    }
}
