/*
 * Shows a list of photo sources and reports the tapped row's index to the hosting activity. Each
 * factory stores a type in the arguments, and that type picks one of four label arrays.
 * newInstance stores no type, so it gets type 0 and the default list. The listener receives only
 * the index, so it must know which variant it opened: index 2 is the album row in the default and
 * album-group lists but the delete row in the with-delete list.
 */
package app.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

/** Lets the user pick a photo source and reports the chosen item to the hosting activity. */
public class PhotoSourceDialog extends DialogFragment {
	private static final String ARG_TYPE = "ARG_TYPE";

	/**
	 * Resolved once through the app context when the class is initialized, and shared by every
	 * instance.
	 */
	private static final String[] sourcesDefault = new String[]{TheApp.getContext().getString(R.string.photo_source_gallery), TheApp.getContext().getString(R.string.photo_source_camera), TheApp.getContext().getString(R.string.photo_source_album)};
	private static final String[] sourcesWithAlbumGroup = new String[]{TheApp.getContext().getString(R.string.photo_source_gallery), TheApp.getContext().getString(R.string.photo_source_camera), TheApp.getContext().getString(R.string.photo_source_album), TheApp.getContext().getString(R.string.photo_source_album_group)};
	private static final String[] sourcesGalleryCamera = new String[]{TheApp.getContext().getString(R.string.photo_source_gallery), TheApp.getContext().getString(R.string.photo_source_camera)};

	private static final String[] sourcesWithDelete = new String[]{TheApp.getContext().getString(R.string.photo_source_gallery), TheApp.getContext().getString(R.string.photo_source_camera), TheApp.getContext().getString(R.string.photo_source_delete)};

	public static PhotoSourceDialog newInstance() {
		return new PhotoSourceDialog();
	}

	public static PhotoSourceDialog newWithAlbumGroupInstance() {
		PhotoSourceDialog dialog = new PhotoSourceDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, 3);
		dialog.setArguments(args);
		return dialog;
	}

	public static PhotoSourceDialog newGalleryCameraInstance() {
		PhotoSourceDialog dialog = new PhotoSourceDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, 1);
		dialog.setArguments(args);
		return dialog;
	}

	public static PhotoSourceDialog newWithDeleteInstance() {
		PhotoSourceDialog dialog = new PhotoSourceDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, 2);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Missing arguments or an unknown type fall back to the default gallery, camera and album
		// list.
		int type = 0;
		if (getArguments() != null) {
			type = getArguments().getInt(ARG_TYPE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] strings = sourcesDefault;
		switch (type) {
			case 1:
				strings = sourcesGalleryCamera;
				break;
			case 2:
				strings = sourcesWithDelete;
				break;
			case 3:
				// As the last case, it needs no break.
				strings = sourcesWithAlbumGroup;
		}
		builder.setItems(strings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				final FragmentActivity activity = PhotoSourceDialog.this.getActivity();
				// A detached dialog, or an activity that does not implement ItemChangeListener,
				// gets no callback; the tap only closes the dialog.
				if (activity == null || !(activity instanceof ItemChangeListener)) {
					return;
				}
				((ItemChangeListener) activity).onItemUpdate(which);
			}
		}).setTitle(R.string.photo_selection_dialog_title).create();
		return builder.create();
	}
}
