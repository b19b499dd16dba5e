/*
 * Shows a titled list dialog built from string resource ids and reports a tap to the hosting
 * activity. newInstance stores the ids, the title, the dialog id and an optional Parcelable in the
 * arguments. onCreateDialog reads them back into fields, so a fragment the system recreates
 * rebuilds the same list. The tap handler reports the dialog id, the tapped resource id and the
 * extra.
 */
package app.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;

import com.welvevik.vkfree.TheApp;

import util.Logger;

/**
 * Displays a list of string resources to the user and reports the selected
 * one to the hosting activity.
 */
public class ListDialogFragment extends DialogFragment {
	/**
	 * Filled from the arguments in onCreateDialog; until then these fields hold their defaults.
	 */
	private int[] sourceStringIds;
	private int titleStringId;
	private int dialogId;
	private Parcelable extra;
	
	public interface ItemSelectedListener {
		public void onItemSelected(int dialogID, int id, Parcelable obj);
	}

	/**
	 * Same as the four-argument form with no extra, so the listener receives null as its
	 * Parcelable.
	 */
	public static ListDialogFragment newInstance(final int dialogID, final int titleStringId, final int[] sourceStringIds) {
		return ListDialogFragment.newInstance(dialogID, titleStringId, sourceStringIds, null);
	}

	public static ListDialogFragment newInstance(final int dialogID, final int titleStringId, final int[] sourceStringIds, final Parcelable extra) {
		final ListDialogFragment fragment = new ListDialogFragment();
		final Bundle args = new Bundle();
		args.putIntArray("arg.SOURCE_STRING_IDS", sourceStringIds);
		args.putInt("arg.TITLE_STRING_ID", titleStringId);
		args.putInt("arg.DIALOG_ID", dialogID);
		Logger.log("ListDialogFragment newInstance()");
		args.putParcelable("arg.EXTRA", extra);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Resolves each id through the app context in order, so index i of the result matches ids[i].
	 * An empty array gives an empty list.
	 */
	private static String[] resolveStrings(final int[] ids) {
		final String[] sources = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			sources[i] = TheApp.getContext().getString(ids[i]);
		}
		return sources;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final Bundle args = getArguments();
		this.sourceStringIds = args.getIntArray("arg.SOURCE_STRING_IDS");
		this.titleStringId = args.getInt("arg.TITLE_STRING_ID");
		this.dialogId = args.getInt("arg.DIALOG_ID");
		extra = args.getParcelable("arg.EXTRA");
		builder.setItems(ListDialogFragment.resolveStrings(sourceStringIds), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The resource id is reported, not the row position: with ids {A, B, C}, a tap on
				// the second row reports B. If the activity does not implement
				// ItemSelectedListener, it gets no callback and the tap only closes the dialog.
				if(ListDialogFragment.this.getActivity() instanceof ItemSelectedListener){
					((ItemSelectedListener) ListDialogFragment.this.getActivity()).onItemSelected(dialogId, sourceStringIds[which], extra);
				}
			}
		}).setTitle(titleStringId).create();
		return builder.create();
	}
}
