/*
 * Shows a list of strings in a dialog, optionally with an image per row, and reports the tapped
 * row to the host activity via DialogListener.onConfirm. The arguments choose the adapter:
 * ImageListAdapter when image URLs are given, otherwise TextListAdapter. A non-null extra turns
 * the reported value into the string "extra_position" instead of the bare position. With
 * useCancelListener set, both the cancel button and canceling the dialog call onCancel2 with the
 * dialog id.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;

import app.newsfeed.ImageListAdapter;
import app.newsfeed.TextListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListDialogFragment extends DialogFragment
{
	/**
	 * These fields are filled in onCreateDialog; dialogId and useCancelListener are read again
	 * later by the click handlers and onCancel.
	 */
	private int dialogId;
	private List<String> items;
	private List<String> imageUrls;
	private boolean useCancelListener;

	/**
	 * Defaults useCancelListener to false, so canceling reports nothing to the host.
	 */
	public static ListDialogFragment newInstance(int id, String title, String extra, ArrayList<String> items, ArrayList<String> imageUrls, boolean hasCancel)
	{
		return newInstanceWithCancelListener(id, title, extra, items, imageUrls, hasCancel, false);
	}

	public static ListDialogFragment newInstanceWithCancelListener(int id, String title, String extra, ArrayList<String> items, ArrayList<String> imageUrls, boolean hasCancel, boolean useCancelListener)
	{
		ListDialogFragment f = new ListDialogFragment();

		// Supply values as an argument.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("dialog_id", id);
		args.putString("extra", extra);
		args.putStringArrayList("items", items);
		args.putStringArrayList("image_urls", imageUrls);
		args.putBoolean("has_cancel", hasCancel);
		args.putBoolean("use_cancel_listener", useCancelListener);
		f.setArguments(args);

		return f;
	}

	/**
	 * Passes a null image list, which selects the text-only adapter.
	 */
	public static ListDialogFragment newInstanceWithoutImages(int id, String title, String extra, ArrayList<String> items, boolean hasCancel)
	{
		return newInstance(id, title, extra, items, null, hasCancel);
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
		final String title = getArguments().getString("title");
		dialogId = getArguments().getInt("dialog_id");
		items = getArguments().getStringArrayList("items");
		imageUrls = getArguments().getStringArrayList("image_urls");
		useCancelListener = getArguments().getBoolean("use_cancel_listener");
		final boolean hasCancel = getArguments().getBoolean("has_cancel");

		final String extra = getArguments().getString("extra");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		final View v = inflater.inflate(R.layout.dialog_list_custom, null);
		final TextView titleTextView = v.findViewById(R.id.title);
		final TextView cancelButton = v.findViewById(R.id.dialog_custom_confirm);
		ListView list = v.findViewById(R.id.list);

		// With a cancel button, the list gets a fixed height from a dimension resource; otherwise
		// it keeps the layout's own height. The cast relies on the list sitting in a LinearLayout.
		if(hasCancel)
		{
			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
			params.height = getResources().getDimensionPixelSize(R.dimen.dialog_list_height);
			list.setLayoutParams(params);
		}

		// With null items the list gets no adapter and stays empty.
		if(items != null)
		{
			if(imageUrls != null)
			{
				ImageListAdapter adapter = new ImageListAdapter(getActivity(), false);
				list.setAdapter(adapter);
				adapter.setItems(items, imageUrls);
			}
			else
			{
				TextListAdapter adapter = new TextListAdapter(getActivity(), true);
				list.setAdapter(adapter);
				adapter.setItems(items);
			}
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				FragmentActivity frag = getActivity();
				if(null != frag && frag instanceof DialogListener)
				{
					// Example: with extra "sort" and the third row tapped, the host receives
					// "sort_2"; without an extra it receives the int 2.
					if(extra != null)
					{
						((DialogListener) frag).onConfirm(getDialogId(ListDialogFragment.this), extra + "_" + position);
					}
					else
					{
						((DialogListener) frag).onConfirm(getDialogId(ListDialogFragment.this), position);
					}
				}
				// Any exception thrown by dismiss is swallowed.
				try {
					dismiss();
				} catch (Exception e) {

				}
			}
		});

		// The view found by the confirm id is this dialog's only button and is labeled Cancel.
		cancelButton.setText(getString(android.R.string.cancel).toUpperCase());
		if(hasCancel)
		{
			cancelButton.setVisibility(View.VISIBLE);
		}
		else
		{
			cancelButton.setVisibility(View.GONE);
		}

		if(title == null)
		{
			titleTextView.setVisibility(View.GONE);
		}
		else
		{
			titleTextView.setText(title);
			titleTextView.setVisibility(View.VISIBLE);
		}

		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Dismissing is not canceling, so onCancel below does not also fire, and the host
				// hears onCancel2 once.
				dismiss();
				if(useCancelListener)
				{
					FragmentActivity frag = getActivity();
					if(null != frag && frag instanceof DialogListener)
					{
						((DialogListener) frag).onCancel2(getDialogId(ListDialogFragment.this), null);
					}
				}
			}
		});

		builder.setView(v);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Runs when the dialog itself is canceled, for example by the back key; it reads the field
	 * directly instead of using the accessor.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);

		if(useCancelListener)
		{
			FragmentActivity frag = getActivity();
			if(null != frag && frag instanceof DialogListener)
			{
				((DialogListener) frag).onCancel2(dialogId, null);
			}
		}
	}

	/**
	 * Static accessor that the anonymous listeners use to read this fragment's id.
	 */
	private static int getDialogId(ListDialogFragment frag)
	{
		return frag.dialogId;
	}
}
