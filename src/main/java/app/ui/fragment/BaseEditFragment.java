/*
 * Sets up editing of an existing item inside the post composer. The item arrives in the arguments,
 * a subclass's submitEdits runs once on first creation, and each later post request gets the
 * pending changes appended to its attachments before the subclass builds the edit request.
 */
package app.ui.fragment;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiModel;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEditFragment<T extends VKApiModel> extends PostComposeFragment {

    protected T editable;

    protected ArrayList<String> pendingChanges = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelWarningMessage(R.string.label_cancel_edit_warning);
    }

    @Override
    protected String buildPostRequest(String text, List<String> attachments) {
        // The cast requires an ArrayList, and cloning leaves the caller's list untouched. For
        // example, attachments [a, b] with pendingChanges [c] yield [a, b, c].
        ArrayList<String> allAttachments = (ArrayList<String>) ((ArrayList<String>) attachments).clone();
        allAttachments.addAll(pendingChanges);

        return buildEditRequest(text, allAttachments);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            editable = (T) getArguments().getParcelable("arg.target_editable");
            // The null check and submitEdits run only on first creation, not after a restore.
            // Without arguments, editable stays null and nothing is thrown.
            if (savedInstanceState == null) {
                if (editable == null) {
                    throw new IllegalArgumentException("Editable should not be NULL!");
                }

                submitEdits();
            }
        }
    }

    protected abstract String buildEditRequest(String text, ArrayList<String> attachments);

    protected abstract void submitEdits();
}
