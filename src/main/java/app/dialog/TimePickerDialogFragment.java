/*
 * Wraps a 24-hour TimePickerDialog whose initial hour and minute come from the argument bundle. It
 * passes the chosen time, plus the fragment tag, to the host activity when that activity
 * implements TimeSetListener.
 */
package app.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
	/**
	 * The tag lets one host tell several time pickers apart.
	 */
	public interface TimeSetListener
	{
		public void onTimeSelected(String tag, int hour, int minute);
	}

	public static TimePickerDialogFragment newInstance(int hour, int minute)
	{
		TimePickerDialogFragment f = new TimePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("hour", hour);
		args.putInt("minute", minute);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Missing keys read as 0, so the picker opens at midnight.
		final int hour = getArguments().getInt("hour");
		final int minute = getArguments().getInt("minute");
		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute, true);
	}

	/**
	 * If the activity is gone or does not implement TimeSetListener, the chosen time is dropped.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		FragmentActivity frag = getActivity();
		if(null != frag && frag instanceof TimeSetListener)
		{
			((TimeSetListener) frag).onTimeSelected(getTag(), hourOfDay, minute);
		}
	}
}
