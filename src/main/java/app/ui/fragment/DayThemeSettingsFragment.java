/*
 * Settings screen for the day theme's time window. A checkbox turns day mode on or off, and two
 * rows show and edit the start and end times, which AppSettings stores as "HH:mm" strings. Tapping
 * a row parses the stored time and opens a TimePickerDialogFragment tagged "tag_start" or
 * "tag_end". onTimeSelected uses that tag to pick which setting and label to update. Both rows are
 * enabled only while day mode is unchecked, both on first display and on every checkbox change.
 * onActivityCreated wires the checkbox and uses the row fields, so it relies on onCreateView
 * having set them.
 */
package app.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.view.ArrowDrawable;

import java.util.Locale;

import app.dialog.TimePickerDialogFragment;
import settings.AppSettings;
import util.Logger;

public class DayThemeSettingsFragment extends BaseFragment
  implements TimePickerDialogFragment.TimeSetListener
{

  private View rootView;
  private View loadingView;
  private AppCompatCheckBox dayModeCheckBox;
  private TextView startText;
  private TextView endText;
  private View dayStartRow;
  private View dayEndRow;

  public static DayThemeSettingsFragment newInstance() {
    DayThemeSettingsFragment fragment = new DayThemeSettingsFragment();

    Bundle args = new Bundle();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Logger.trace(32);
    rootView = inflater.inflate(R.layout.fragment_settings_day_theme, container, false);

    loadingView = rootView.findViewById(R.id.loading);
    dayModeCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_day_mode);

    dayStartRow = rootView.findViewById(R.id.day_start);
    dayStartRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The stored value is split on the colon, so "07:30" gives ["07","30"] and the picker
        // opens at hour 7, minute 30. A value without a colon or with non-digits throws here.
        String[] values = AppSettings.getDayThemeStart().split(":");

        int hour = Integer.parseInt(values[0]);
        int minute = Integer.parseInt(values[1]);

        // "tag_start" is the string onTimeSelected compares against to send the chosen time to the
        // start setting and label.
        TimePickerDialogFragment.newInstance(hour, minute).show(getFragmentManager(), "tag_start");
      }
    });
    // The row's avatar view is hidden, its name view gets the label, and its role view shows the
    // current stored time.
    dayStartRow.findViewById(R.id.user_avatar).setVisibility(View.GONE);
    ((TextView) dayStartRow.findViewById(R.id.user_name)).setText(TheApp.getContext().getString(R.string.label_day_theme_start));
    startText = (TextView) dayStartRow.findViewById(R.id.user_role);
    startText.setText(AppSettings.getDayThemeStart());

    dayEndRow = rootView.findViewById(R.id.day_end);
    dayEndRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same parsing as the start row, here applied to the stored end time.
        String[] values = AppSettings.getDayThemeEnd().split(":");

        int hour = Integer.parseInt(values[0]);
        int minute = Integer.parseInt(values[1]);

        // "tag_end" sends the result to the end setting and label in onTimeSelected.
        TimePickerDialogFragment.newInstance(hour, minute).show(getFragmentManager(), "tag_end");
      }
    });
    dayEndRow.findViewById(R.id.user_avatar).setVisibility(View.GONE);
    ((TextView) dayEndRow.findViewById(R.id.user_name)).setText(TheApp.getContext().getString(R.string.label_day_theme_end));
    endText = (TextView) dayEndRow.findViewById(R.id.user_role);
    endText.setText(AppSettings.getDayThemeEnd());

    return rootView;
  }

  @Override
  public void onConfirm(int requestCode, Object tag) {
  }

  @Override
  public void onCancel2(int requestCode, Object tag) {
  }

  @Override
  public void onTimeSelected(String tag, final int hour, final int minute) {
    // Zero-padded to two digits with Locale.US so the digits stay ASCII, for example hour 9,
    // minute 5 gives "09:05". This is the same form the row click handlers split.
    final String time = String.format(Locale.US, "%02d:%02d", hour, minute);
    // A tag matching neither string is ignored, and nothing is saved.
    if (TextUtils.equals(tag, "tag_start")) {
      AppSettings.setDayThemeStart(time, false);
      // The label update is posted to the view's queue, so it runs on the UI thread after this
      // callback returns.
      startText.post(new Runnable() {
        @Override
        public void run() {
          startText.setText(time);
        }
      });
    } else if (TextUtils.equals(tag, "tag_end")) {
      AppSettings.setDayThemeEnd(time, false);
      endText.post(new Runnable() {
        @Override
        public void run() {
          endText.setText(time);
        }
      });
    }
  }

  @Override
  protected int getListId() {
    // Id of the scrolling container, handed to BaseFragment through this override.
    return R.id.scroll_view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Drawable drawable = new ArrowDrawable(getActivity());
    // setCompoundDrawables draws nothing without bounds, so the arrow gets its intrinsic size
    // first.
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

    dayModeCheckBox.setCompoundDrawables(null, null, drawable, null);
    // The saved state is applied before the listener is attached, so restoring it neither writes
    // the setting back nor runs the row toggling.
    dayModeCheckBox.setChecked(AppSettings.isDayMode());
    dayModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.setDayMode(isChecked, false);

        // Checking day mode disables both time rows, and clearing it enables them again.
        dayEndRow.setEnabled(!isChecked);
        dayStartRow.setEnabled(!isChecked);
      }
    });

    // Sets the rows' initial enabled state to match what the listener does on later changes.
    dayEndRow.setEnabled(!AppSettings.isDayMode());
    dayStartRow.setEnabled(!AppSettings.isDayMode());
  }
}
