/*
 * Screen for editing a message that was already sent: it preloads the message's text and
 * attachments into the inherited editor. It then sends the edit with the peer id, the chat flag
 * and the ids of the forwarded messages. newInstance stores the target, peer id and chat flag in
 * arguments, and onActivityCreated restores the last two.
 */
package app.ui.fragment;

import android.os.Bundle;

import api.ApiRequests;
import util.Logger;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKAttachments;

import java.util.ArrayList;

public class EditMessageFragment extends BaseEditFragment<VKApiMessage> {

    private int peerId;
    private boolean isChat;

    public EditMessageFragment() {
    }

    public static EditMessageFragment newInstance(VKApiMessage target, int peerId, boolean isChat) {
        EditMessageFragment f = new EditMessageFragment();
        Bundle args = new Bundle();

        Logger.log("EditMessageFragment newInstance()");
        args.putParcelable("arg.target_editable", target);
        args.putInt("arg.peer_id", peerId);
        // Stored as 1 or 0, and onActivityCreated reads it back by comparing with 1.
        args.putInt("arg.is_chat", isChat ? 1 : 0);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMaxAttachments(10);
    }

    @Override
    protected boolean isCommunityAdmin() {
        return false;
    }

    @Override
    protected void submitEdits() {
        // Fills the input from the message and places the cursor at the end of that text.
        textInput.setText(editable.text);
        textInput.setSelection(textInput.getText().length());

        for (VKAttachments.VKApiAttachment attachment : editable.attachments) {
            boolean result = addVkAttachment(attachment);
            // Attachments the editor refuses are kept as attachment strings in pendingChanges
            // rather than dropped.
            if (!result) {
                pendingChanges.add(attachment.toAttachmentString().toString());
            }
        }
    }

    @Override
    protected String buildEditRequest(final String text, final ArrayList<String> attachmentsIds) {
        // Stays null when the message forwards nothing; for forwarded messages with ids 5 and 9 it
        // becomes {5, 9} and is passed with the edit.
        int foreignIds[] = null;
        if (editable.fwd_messages != null && editable.fwd_messages.size() > 0) {
            foreignIds = new int[editable.fwd_messages.size()];
            for (int i = 0; i < editable.fwd_messages.size(); i++) {
                foreignIds[i] = editable.fwd_messages.get(i).getId();
            }
        }
        return ApiRequests.editMessage(editable.id, peerId, isChat, text, attachmentsIds, foreignIds, commandReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            peerId = getArguments().getInt("arg.peer_id");
            isChat = getArguments().getInt("arg.is_chat") == 1;
        }
    }
}
