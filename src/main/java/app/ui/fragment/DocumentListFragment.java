package app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKList;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.ArrayList;

import api.ApiRequests;
import app.dialog.MessageDialog;
import app.newsfeed.DocumentActionListener;
import net.ApiRequest;

/**
 * The documents of one owner (0 for the user's own), paged 50 at a time from the network. A tap
 * hands the document to the host's DocumentActionListener; a long tap on one of the user's own
 * documents asks to delete it (dialog 1, which the host passes back to onConfirm), and a deleted
 * document is reported to the host as dismissed.
 */
public class DocumentListFragment extends RowsListFragment<VKList<VKApiDocument>, VKApiDocument> {

    private static final int PAGE_SIZE = 50;

    /** The delete confirmation; its extra is the document's "owner_id". */
    private static final int DIALOG_DELETE = 1;

    private int ownerId;
    private String deleteRequestTag;

    public static DocumentListFragment newInstance(int ownerId) {
        DocumentListFragment fragment = new DocumentListFragment();
        Bundle args = new Bundle();
        args.putInt("arg.owner_id", ownerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ownerId = getArguments().getInt("arg.owner_id", 0);
    }

    private boolean isOwn(VKApiDocument doc) {
        return ownerId == 0 || ApiRequests.getInstance().isCurrentUser(doc.owner_id);
    }

    @Override
    protected String requestPage(int offset) {
        return ApiRequests.getDocuments(ownerId, offset, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_documents_empty);
    }

    @Override
    public void onConfirm(int id, Object data) {
        if (id == DIALOG_DELETE) {
            // "owner_id"; a community owner keeps its minus sign
            String[] ids = ((String) data).split("_");
            showLoading();
            deleteRequestTag = ApiRequests.deleteDocument(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]),
                    commandReceiver);
        } else {
            super.onConfirm(id, data);
        }
    }

    @Override
    public void showResult(String tag, Object result) {
        if (TextUtils.equals(deleteRequestTag, tag)) {
            deleteRequestTag = null;
            hideProgressDialog();
            // the answer is the deleted document's "owner_id"
            String[] ids = ((String) result).split("_");
            int owner = Integer.parseInt(ids[0]);
            int docId = Integer.parseInt(ids[1]);
            for (VKApiDocument doc : new ArrayList<>(rows().getItems())) {
                if (doc.owner_id == owner && doc.id == docId) {
                    rows().remove(doc);
                    if (totalCount > 0) {
                        totalCount--;
                    }
                    Activity activity = getActivity();
                    if (activity instanceof DocumentActionListener) {
                        ((DocumentActionListener) activity).onDocumentDismissed(doc);
                    }
                }
            }
            updateEmptyText();
        } else {
            super.showResult(tag, result);
        }
    }

    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        if (TextUtils.equals(deleteRequestTag, tag)) {
            deleteRequestTag = null;
            hideProgressDialog();
        }
        super.onRequestFailed(tag, ex, request);
    }

    // rows

    @Override
    public String getTitle(VKApiDocument doc) {
        return doc.title;
    }

    @Override
    public String getImageUrl(VKApiDocument doc) {
        // a GIF shows itself; other files show the placeholder
        return doc.isGif() ? doc.url : null;
    }

    @Override
    public void onItemClick(VKApiDocument doc) {
        Activity activity = getActivity();
        if (activity instanceof DocumentActionListener) {
            ((DocumentActionListener) activity).onDocumentSelected(doc);
        }
    }

    @Override
    public boolean onItemLongClick(VKApiDocument doc) {
        if (!isOwn(doc)) {
            return false;
        }
        DialogFragment dialog = MessageDialog.newInstanceWithCancel(DIALOG_DELETE, 0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_document_delete_question),
                TheApp.getContext().getString(R.string.label_yes), true, doc.owner_id + "_" + doc.id, 0);
        dialog.setCancelable(true);
        showDialog(dialog, "delete_document_dialog");
        return true;
    }
}
