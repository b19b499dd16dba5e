/*
 * Presents a grid of theme swatches, each tinted with its color, marks the currently saved theme
 * with a checkmark, and reports the tapped theme number to the host via DialogListener.onConfirm.
 * onCreateDialog binds each swatch through bindThemeSelector, or through bindDarkThemeItem for the
 * dark themes, which also tints an accent image. The cancel button routes to the fragment's own
 * onClick, which sends onCancel2. Both the swatch taps and the cancel path dismiss the dialog
 * afterwards.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import settings.AppSettings;

public class ThemePickerDialogFragment extends DialogFragment implements View.OnClickListener
{
	/**
	 * Set in onCreateDialog and read later by the swatch listeners and by onClick.
	 */
	private int dialogId;

	private static int getDialogId(ThemePickerDialogFragment frag)
	{
		return frag.dialogId;
	}

	/**
	 * Dark themes are numbered 16 and up, so bindThemeSelector leaves their selector background
	 * untinted; only the separate accent image gets colored here.
	 */
	private void bindDarkThemeItem(ImageView selector, ImageView color, final int colorRes, final int theme, int selectedTheme)
	{
		bindThemeSelector(selector, R.color.black, theme, selectedTheme);

		Drawable drawable = color.getDrawable();
		// mutate gives this view its own drawable state, so the tint does not spread to other
		// views that share the same drawable.
		drawable.mutate();
		drawable.setColorFilter(TheApp.getContext().getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
	}

	private void bindThemeSelector(ImageView imageView, final int colorRes, final int theme, int selectedTheme)
	{
		// Only theme numbers below 16 tint the background. For example, 3 gets theme4_primary,
		// while 17 keeps its background as it is.
		if(theme < 16)
		{
			Drawable background = imageView.getBackground();
			background.mutate();
			background.setColorFilter(TheApp.getContext().getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
		}

		// Only the saved theme gets the checkmark; the other swatches keep whatever image the
		// layout gave them.
		if(theme == selectedTheme)
		{
			// set the checkmark
			imageView.setImageResource(R.drawable.ic_ok_svg);
		}

		// The listener captures the theme number, so a tap sends exactly that int to the host.
		imageView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				FragmentActivity frag = getActivity();
				if(null != frag && frag instanceof DialogListener)
				{
					((DialogListener) frag).onConfirm(getDialogId(ThemePickerDialogFragment.this), theme);
				}

				try {
					dismiss();
				} catch (Exception e) {

				}
			}
		});
	}

	public static ThemePickerDialogFragment newInstance(int id)
	{
		ThemePickerDialogFragment f = new ThemePickerDialogFragment();

		// Supply values as an argument.
		Bundle args = new Bundle();
		args.putInt("dialog_id", id);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		dialogId = getArguments().getInt("dialog_id");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		final View v = inflater.inflate(R.layout.dialog_themes, null);

		// The saved theme is compared against each swatch's number to place the checkmark.
		int selectedTheme = AppSettings.getTheme();

		// dark themes
		bindDarkThemeItem((ImageView) v.findViewById(R.id.theme_dark1_selector), (ImageView) v.findViewById(R.id.theme_dark1_accent), R.color.theme_dark_1_secondary, 16, selectedTheme);
		bindDarkThemeItem((ImageView) v.findViewById(R.id.theme_dark2_selector), (ImageView) v.findViewById(R.id.theme_dark2_accent), R.color.theme_dark_2_secondary, 17, selectedTheme);
		bindDarkThemeItem((ImageView) v.findViewById(R.id.theme_dark3_selector), (ImageView) v.findViewById(R.id.theme_dark3_accent), R.color.theme_dark_3_secondary, 18, selectedTheme);

		// 16 colors version
		bindThemeSelector((ImageView) v.findViewById(R.id.theme1_selector), R.color.theme4_primary, 3, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme2_selector), R.color.theme5_primary, 4, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme3_selector), R.color.theme6_primary, 5, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme4_selector), R.color.theme7_primary, 6, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme5_selector), R.color.theme8_primary, 7, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme6_selector), R.color.theme2_primary, 1, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme7_selector), R.color.theme9_primary, 8, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme8_selector), R.color.theme10_primary, 9, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme9_selector), R.color.theme1_primary, 0, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme10_selector), R.color.theme11_primary, 10, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme11_selector), R.color.theme12_primary, 11, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme12_selector), R.color.theme13_primary, 12, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme13_selector), R.color.theme14_primary, 13, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme14_selector), R.color.theme15_primary, 14, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme15_selector), R.color.theme16_primary, 15, selectedTheme);
		bindThemeSelector((ImageView) v.findViewById(R.id.theme16_selector), R.color.theme3_primary, 2, selectedTheme);

		TextView button = (TextView) v.findViewById(R.id.dialog_themes_cancel);
		button.setText(getString(R.string.label_cancel).toUpperCase());
		// The fragment's own onClick handles this button.
		button.setOnClickListener(this);

		builder.setView(v);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Only the cancel view has this listener. The id check sends onCancel2 for it when the host
	 * implements DialogListener.
	 */
	@Override
	public void onClick(View v)
	{
		FragmentActivity frag = getActivity();
		if(null != frag && frag instanceof DialogListener)
		{
			if(v.getId() == R.id.dialog_themes_cancel)
			{
				((DialogListener) frag).onCancel2(dialogId, null);
			}
		}

		// Dismisses even when no host is notified, and swallows any exception thrown by dismiss.
		try {
			dismiss();
		} catch (Exception e) {

		}
	}
}
