package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

public class EditTextDialogFragment extends DialogFragment
{
	/**
	 * Copied from the arguments in onCreateDialog; the anonymous handlers read it through
	 * getDialogId.
	 */
	private int dialogId;
	private EditText editText;

	/**
	 * Defaults to single-line entry.
	 */
	public static EditTextDialogFragment newInstance(int id, String title, String message, String editHint, String text, boolean isUrl)
	{
		return newInstanceWithOptions(id, title, message, editHint, text, isUrl, true);
	}

	public static EditTextDialogFragment newInstanceWithOptions(int id, String title, String message, String editHint, String text, boolean isUrl, boolean singleline)
	{
		EditTextDialogFragment f = new EditTextDialogFragment();

		// Supply values as an argument.
		Bundle args = new Bundle();
		args.putInt("dialog_id", id);
		args.putString("title", title);
		args.putString("message", message);
		args.putString("hint", editHint);
		args.putString("text", text);
		args.putBoolean("is_url", isUrl);
		args.putBoolean("singleline", singleline);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// getDialog can return null when the fragment is not shown as a dialog, and the window
		// calls below would then fail.
		if(getDialog() == null)
		{
			return;
		}

		final int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);

		// Uses a fixed width from a dimension resource, while the height wraps the content.
		getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Shows the keyboard as soon as the dialog appears, without the user tapping the field.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		final String editHint = getArguments().getString("hint");
		final String text = getArguments().getString("text");
		final boolean isUrl = getArguments().getBoolean("is_url");
		final boolean singleline = getArguments().getBoolean("singleline");
		dialogId = getArguments().getInt("dialog_id");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		final View v = inflater.inflate(R.layout.dialog_edit, null);
		final TextView titleTextView = v.findViewById(R.id.title);
		final TextView messageTextView = v.findViewById(R.id.message);
		final TextView cancelButton = v.findViewById(R.id.dialog_custom_cancel);
		final TextView okButton = v.findViewById(R.id.dialog_custom_confirm);
		// Also stored in the field, so the OK handler reads the live widget's current text.
		final EditText editText = this.editText = v.findViewById(R.id.edit);

		if(editHint != null)
		{
			editText.setHint(editHint);
		}
		if(text != null)
		{
			editText.setText(text);
			// Puts the cursor after the prefilled text, so typing appends to it.
			editText.setSelection(text.length());
		}

		editText.setSingleLine(singleline);

		okButton.setText(getString(R.string.button_ok).toUpperCase());
		cancelButton.setText(getString(android.R.string.cancel).toUpperCase());

		// A null title or message hides its view entirely instead of leaving an empty row.
		if(title == null)
		{
			titleTextView.setVisibility(View.GONE);
		}
		else
		{
			titleTextView.setText(title);
			titleTextView.setVisibility(View.VISIBLE);
		}

		if(message == null)
		{
			messageTextView.setVisibility(View.GONE);
		}
		else
		{
			messageTextView.setText(message);
			messageTextView.setVisibility(View.VISIBLE);
		}

		okButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);

		okButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// validate URL field
				String textString = EditTextDialogFragment.this.editText.getText().toString();
				if(isUrl && (TextUtils.isEmpty(textString) || !URLUtil.isValidUrl(textString)))
				{
					textString = "http://" + textString;
					if(!URLUtil.isValidUrl(textString))
					{
						Toast.makeText(getActivity(), TheApp.getContext().getString(R.string.label_invalid_url), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				Activity context = getActivity();
				if(context != null)
				{
					// A host that does not implement DialogListener is finished instead of being
					// notified.
					if(context instanceof DialogListener)
					{
						((DialogListener) context).onConfirm(getDialogId(EditTextDialogFragment.this), textString);
					}
					else
					{
						context.finish();
					}
				}

				// Reached whether or not a host exists, and always after the host has been
				// notified.
				dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Activity context = getActivity();
				if(context != null)
				{
					if(context instanceof DialogListener)
					{
						((DialogListener) context).onCancel2(getDialogId(EditTextDialogFragment.this), null);
					}
					else
					{
						context.finish();
					}
				}

				// Any exception thrown by dismiss is swallowed, so the cancel tap ends quietly.
				try {
					dismiss();
				} catch (Exception e) {

				}
			}
		});

		builder.setView(v);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Static accessor that the anonymous listeners use to read this fragment's id.
	 */
	private static int getDialogId(EditTextDialogFragment frag)
	{
		return frag.dialogId;
	}
}
