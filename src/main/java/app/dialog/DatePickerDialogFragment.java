/*
 * Builds a date-picker dialog whose initial day and optional minimum and maximum dates are kept in
 * the fragment's argument bundle, so they survive recreation of the fragment. The static factories
 * all end in newInstanceInRange. onCreateDialog reads the bundle back and applies a bound only
 * when it is nonzero. onDateSet forwards the picked date, with the fragment tag, to the hosting
 * activity if it implements DateSetListener.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	/**
	 * Host activities implement this to receive the result, and the tag tells several pickers
	 * apart. The month is passed exactly as DatePicker delivers it, which is zero-based.
	 */
	public interface DateSetListener
	{
		public void onDateSelected(String tag, int year, int month, int day);
	}

	/**
	 * Opens on the given timestamp, or on today when it is 0. The current instant is the lower
	 * bound and 0 is the upper bound, which means no upper limit.
	 */
	public static DatePickerDialogFragment newInstance(long timestamp)
	{
		final Date current = new Date();
		return newInstanceAt(timestamp, current.getTime(), 0);
	}

	public static DatePickerDialogFragment newInstanceInRange(int year, int month, int day, long minTimestamp, long maxTimestamp)
	{
		DatePickerDialogFragment f = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("year", year);
		args.putInt("month", month);
		args.putInt("day", day);
		args.putLong("minDate", minTimestamp);
		args.putLong("maxDate", maxTimestamp);
		f.setArguments(args);

		return f;
	}

	/**
	 * Converts a millisecond timestamp to year, month and day in the default time zone; a
	 * timestamp of 0 keeps Calendar's current date.
	 */
	public static DatePickerDialogFragment newInstanceAt(long timestamp, long minDate, long maxDate)
	{
		final Calendar cal = Calendar.getInstance();
		if(timestamp != 0)
		{
			cal.setTimeInMillis(timestamp);
		}

		return newInstanceInRange(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), minDate, maxDate);
	}

	public static DatePickerDialogFragment newInstanceOnDate(int year, int month, int day)
	{
		final Calendar cal = Calendar.getInstance();
		// Sets only the date fields, so the lower bound is 1 January 1900 at the current time of
		// day; the upper bound is now, which blocks future dates.
		cal.set(1900, 0, 1);

		final Date current = new Date();
		return newInstanceInRange(year, month, day, cal.getTimeInMillis(), current.getTime());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Missing keys read as 0, and for minDate and maxDate that value means no bound below.
		final int year = getArguments().getInt("year");
		final int month = getArguments().getInt("month");
		final int day = getArguments().getInt("day");
		final long minDate = getArguments().getLong("minDate");
		final long maxDate = getArguments().getLong("maxDate");
		// Create a new instance of DatePickerDialog and return it
		final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
		// Zero is the "unset" sentinel, so a bound of exactly the epoch instant cannot be applied.
		if(minDate != 0)
		{
			datePickerDialog.getDatePicker().setMinDate(minDate);
		}
		if(maxDate != 0)
		{
			datePickerDialog.getDatePicker().setMaxDate(maxDate);
		}
		return datePickerDialog;
	}

	/**
	 * Called when the user confirms the date; if the activity is gone or does not implement
	 * DateSetListener, the choice is dropped.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		FragmentActivity frag = getActivity();
		if(null != frag && frag instanceof DateSetListener)
		{
			((DateSetListener) frag).onDateSelected(getTag(), year, month, day);
		}
	}
}
