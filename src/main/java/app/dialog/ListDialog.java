/*
 * Shows an optional title over a list of strings with per-item states and returns the edited
 * states to the activity. newInstance packs the title, id, items and an int of states into the
 * arguments. onCreateDialog gives the items and states to an ItemsAdapter, and the save button
 * passes adapter.getStates() to DialogListener.onConfirm.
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

import app.newsfeed.ItemsAdapter;

import com.welvevik.reader.R;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends DialogFragment
{
	private int dialogId;
	private List<String> items;
	/**
	 * Kept as a field so the save click reads the same adapter the user has been changing.
	 */
	private ItemsAdapter adapter;
	
	/**
	 * states is handed to the adapter together with the items, and ItemsAdapter decides how it is
	 * read.
	 */
	public static ListDialog newInstance(int requestId, String title, String tag, ArrayList<String> items, int states)
	{
		ListDialog f = new ListDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("dialog_id", requestId);
		args.putString("extra", tag);
		args.putStringArrayList("items", items);
		args.putInt("states", states);
		
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if (getDialog() == null)
			return;
		int width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
		getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String title = getArguments().getString("title");
		dialogId = getArguments().getInt("dialog_id");
		items = getArguments().getStringArrayList("items");
		int states = getArguments().getInt("states");
		getArguments().getString("extra");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View root = inflater.inflate(R.layout.dialog_list_custom, null);
		
		TextView titleView = (TextView) root.findViewById(R.id.title);
		ListView list = (ListView) root.findViewById(R.id.list);
		
		TextView cancel = (TextView) root.findViewById(R.id.dialog_custom_cancel);
		TextView confirm = (TextView) root.findViewById(R.id.dialog_custom_confirm);
		
		// The adapter is set on the list and stored in the field in one step, so the save handler
		// below works with this instance.
		list.setAdapter(adapter = new ItemsAdapter(getActivity()));
		adapter.setItems(items, states);
		
		confirm.setText(getString(R.string.label_save).toUpperCase());
		confirm.setVisibility(View.VISIBLE);
		cancel.setText(getString(android.R.string.cancel).toUpperCase());
		cancel.setVisibility(View.VISIBLE);
		
		// A null title hides the header view completely.
		if (title == null)
		{
			titleView.setVisibility(View.GONE);
		}
		else
		{
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		
		confirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
                FragmentActivity activity = getActivity();
                // The result is sent and the dialog dismissed only when the activity implements
                // DialogListener. Otherwise the tap does nothing and the dialog stays open.
                if(activity != null && activity instanceof DialogListener) {
                    ((DialogListener) activity).onConfirm(dialogId, adapter.getStates());
                    dismiss();
                }
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
                // Cancel only closes the dialog and sends no callback.
                dismiss();
			}
		});
		
		builder.setView(root);

		return builder.create();
	}
}
