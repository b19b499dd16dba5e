/*
 * Shows a list of items, each with a selectable state seeded from the "states" int, and on Save
 * hands the adapter's resulting states to the host via DialogListener.onConfirm with the dialog
 * id. The StatesAdapter kept in a field holds the user's edits between creation and the Save
 * click. Cancel only dismisses, with no callback to the host.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;

import app.newsfeed.StatesAdapter;

import java.util.ArrayList;
import java.util.List;

public class StatesListDialogFragment extends DialogFragment
{
	private int dialogId;
	private List<String> items;
	private StatesAdapter adapter;

	/**
	 * checkedItems goes to StatesAdapter.setItems unchanged, and that adapter decides how it is
	 * read.
	 */
	public static StatesListDialogFragment newInstance(int id, String title, String extra, ArrayList<String> items, int checkedItems)
	{
		StatesListDialogFragment f = new StatesListDialogFragment();

		// Supply values as an argument.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("dialog_id", id);
		args.putString("extra", extra);
		args.putStringArrayList("items", items);
		args.putInt("states", checkedItems);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if(getDialog() == null)
		{
			return;
		}

		final int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);

		getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String title = getArguments().getString("title");
		dialogId = getArguments().getInt("dialog_id");
		items = getArguments().getStringArrayList("items");
		int checkedItems = getArguments().getInt("states");
		getArguments().getString("extra");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		final View v = inflater.inflate(R.layout.dialog_list_custom, null);
		final TextView titleTextView = v.findViewById(R.id.title);
		final TextView saveButton = v.findViewById(R.id.dialog_custom_confirm);
		final TextView cancelButton = v.findViewById(R.id.dialog_custom_cancel);
		ListView listView = v.findViewById(R.id.list);

		// The adapter is kept in a field so the Save handler can read its states after the user
		// has changed them.
		listView.setAdapter(adapter = new StatesAdapter(getActivity()));
		adapter.setItems(items, checkedItems);

		// The confirm-id view serves as Save here, and the cancel-id view as Cancel.
		saveButton.setText(getString(R.string.label_save).toUpperCase());
		saveButton.setVisibility(View.VISIBLE);
		cancelButton.setText(getString(android.R.string.cancel).toUpperCase());
		cancelButton.setVisibility(View.VISIBLE);

		// A null title hides its view instead of leaving an empty row.
		if(title == null)
		{
			titleTextView.setVisibility(View.GONE);
		}
		else
		{
			titleTextView.setText(title);
			titleTextView.setVisibility(View.VISIBLE);
		}

		saveButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// If the host is missing or does not implement DialogListener, Save does nothing
				// and the dialog stays open, because dismiss is only called inside this check.
				FragmentActivity frag = getActivity();
				if(null != frag && frag instanceof DialogListener)
				{
					((DialogListener) frag).onConfirm(getDialogId(StatesListDialogFragment.this), getAdapter(StatesListDialogFragment.this).getStates());
					dismiss();
				}
			}
		});

		// Closes the dialog without any callback, so the host's earlier states remain in effect.
		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		builder.setView(v);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Static accessor that the Save listener uses to reach the adapter holding the edited states.
	 */
	private static StatesAdapter getAdapter(StatesListDialogFragment frag)
	{
		return frag.adapter;
	}

	/**
	 * Static accessor that the Save listener uses to read this fragment's id.
	 */
	private static int getDialogId(StatesListDialogFragment frag)
	{
		return frag.dialogId;
	}
}
