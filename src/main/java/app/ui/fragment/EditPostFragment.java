/*
 * Edits an existing wall post in the shared edit form. submitEdits fills the form from the post,
 * and buildEditRequest sends the edited text, attachments, signature flag and publish time back. A
 * suggested post created by another user goes through the suggested-post request; any other post
 * goes through the plain edit request.
 */
package app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.NewPostActivity;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKAttachments;

import api.ApiRequests;
import util.Logger;

import java.util.ArrayList;

public class EditPostFragment extends BaseEditFragment<VKApiPost> {
    /**
     * The community is always stored, even when null; the post only when given.
     */
    public static EditPostFragment newInstance35(VKApiPost post, VKApiCommunityFull community) {
        EditPostFragment fragment = new EditPostFragment();
        Bundle args = new Bundle();
        if (post != null) {
            Logger.log("EditPostFragment newInstance()");
            args.putParcelable("arg.target_editable", post);
        }
        args.putParcelable("arg.community", community);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String buildEditRequest(String text, ArrayList<String> attachments) {
        final Activity context = getActivity();
        // The signature flag is read only when the host is NewPostActivity; with any other host it
        // stays false.
        boolean addSignature = false;
        if (context != null && (context instanceof NewPostActivity)) {
            addSignature = ((NewPostActivity) context).isSignatureChecked();
        }

        String requestId;
        // editSuggestedPost takes the owner id while editPost takes the post's source id, and the
        // two take the signature flag and publish time in opposite order.
        if (TextUtils.equals(editable.getPostTypeString(), "suggest") && !ApiRequests.getInstance().isCurrentUser(editable.created_by)) {
            // publishTimestamp is in milliseconds and the request takes seconds, e.g. 1700000000000 /
            // 1000 = 1700000000.
            requestId = ApiRequests.editSuggestedPost(
                    editable.owner_id,
                    editable.getPostId(),
                    text,
                    attachments,
                    addSignature,
                    publishTimestamp / 1000L,
                    commandReceiver
            );
        } else {
            requestId = ApiRequests.editPost(
                    editable.getPostId(),
                    editable.getSourceId(),
                    text,
                    attachments,
                    publishTimestamp / 1000L,
                    addSignature,
                    commandReceiver
            );
        }
        return requestId;
    }

    @Override
    protected void submitEdits() {
        // Fills the form from the post being edited. Attachments the row can't show are carried
        // over as they are.
        textInput.setText(editable.text);
        textInput.setSelection(textInput.getText().length());
        for (VKAttachments.VKApiAttachment attachment : editable.attachments) {
            if (!addVkAttachment(attachment)) {
                pendingChanges.add(attachment.toAttachmentString().toString());
            }
        }

        // A postponed post keeps its scheduled date, converted from seconds to milliseconds, e.g.
        // 1600000000 becomes 1600000000000. Otherwise the timer button is hidden when there is no
        // community or the user is not its admin.
        if ("postpone".equals(editable.post_type)) {
            setPublishTimestamp(editable.date * 1000L);
        } else if (community == null || !community.is_admin) {
            rootView.findViewById(R.id.btn_timer).setVisibility(View.GONE);
        }
    }


}
