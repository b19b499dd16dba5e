/*
 * Fetches a user's notes through ApiRequests page by page, passing the fragment's commandReceiver
 * and returning the request tag to RowsListFragment, which shows each note by its title alone and
 * opens its view_url as a link on a tap.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.api.model.VKApiNote;
import com.vk.sdk.api.model.VKList;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import api.ApiRequests;
import api.IntentFactory;

/** A user's notes (the user of "arg.user_id", the signed-in one for 0), paged 30 at a time; a tap opens the note. */
public class NotesFragment extends RowsListFragment<VKList<VKApiNote>, VKApiNote> {

    private static final int PAGE_SIZE = 30;

    public static NotesFragment newInstance(int userId) {
        NotesFragment fragment = new NotesFragment();
        Bundle args = new Bundle();
        args.putInt("arg.user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getMainRequestTag(boolean inBackground) {
        // The first page always starts at offset 0, whether or not the load runs in the
        // background.
        return ApiRequests.getNotes(getArguments().getInt("arg.user_id"), 0, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getMoreRequestTag() {
        // The offset is the number of rows already shown, so with 60 rows the next request asks
        // for notes 60 to 89.
        return ApiRequests.getNotes(getArguments().getInt("arg.user_id"), adapter.getItemCount(), PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_no_notes);
    }

    // rows

    @Override
    public String getTitle(VKApiNote note) {
        return note.title;
    }

    @Override
    public String getImageUrl(VKApiNote note) {
        return null;
    }

    @Override
    public void onItemClick(VKApiNote note) {
        Intent intent = IntentFactory.linkIntent(getActivity(), note.title, note.view_url, getStatusColor());
        // When linkIntent gives null, the tap does nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }
}
