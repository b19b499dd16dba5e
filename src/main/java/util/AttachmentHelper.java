package util;

import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.DetachableCommandResultReceiver;

import api.ApiRequests;
import api.IntentFactory;
import app.dialog.MessageDialog;
import app.ui.fragment.BaseFragment;

/**
 * What a screen does with the attachments of a post: opens a photo, video or GIF, offers to save a
 * document to the user's documents, reposts the post, and asks before reporting a post or a
 * profile. The dialogs answer the host's onConfirm under the id given (1101 for documents), with
 * the extra described at each.
 */
public class AttachmentHelper {

    /** The dialog id of the document dialog. */
    public static final int DIALOG_DOCUMENT = 1101;

    private AttachmentHelper() {
    }

    /**
     * Opens a tapped attachment of the post: a photo in the gallery with all the post's photos, a
     * video in the player, a GIF document in the GIF viewer, another document in the viewer.
     */
    public static void openAttachment(BaseFragment fragment, VKApiPost post, VKAttachments.VKDrawableAttachment item) {
        if (fragment == null || item == null) {
            return;
        }
        Intent intent = null;
        if (item instanceof VKApiPhoto) {
            VKPhotoArray photos = new VKPhotoArray();
            if (post != null && post.attachments != null) {
                for (VKAttachments.VKApiAttachment attachment : post.attachments) {
                    if (attachment instanceof VKApiPhoto) {
                        photos.add((VKApiPhoto) attachment);
                    }
                }
            }
            int position = photos.indexOf(item);
            if (position < 0) {
                photos.add((VKApiPhoto) item);
                position = photos.size() - 1;
            }
            intent = IntentFactory.getPhotoViewerIntent(photos, null, (VKApiPhoto) item, position);
        } else if (item instanceof VKApiVideo) {
            intent = IntentFactory.videoIntent((VKApiVideo) item);
        } else if (item instanceof VKApiDocument) {
            VKApiDocument document = (VKApiDocument) item;
            intent = document.isGif() ? IntentFactory.gif(document) : IntentFactory.getDocumentIntent(document);
        }
        if (intent != null) {
            fragment.startActivity(intent);
        }
    }

    /** Opens a tapped attachment of a message, as of a post (the gallery gets the message's photos). */
    public static void openAttachment(BaseFragment fragment, com.vk.sdk.api.model.VKApiMessage message, VKAttachments.VKDrawableAttachment item) {
        VKApiPost holder = new VKApiPost();
        holder.attachments = message != null ? message.attachments : null;
        openAttachment(fragment, holder, item);
    }

    /**
     * Asks whether to save the document to the user's documents. Confirming answers
     * {@link #DIALOG_DOCUMENT} with "ownerId_id" (and "_accessKey" when there is one), which
     * {@link #attach} takes.
     */
    public static DialogFragment documentDialog(VKApiDocument document) {
        String extra = document.owner_id + "_" + document.id
                + (TextUtils.isEmpty(document.access_key) ? "" : "_" + document.access_key);
        return new MessageDialog.Builder(DIALOG_DOCUMENT, document.title,
                TheApp.getContext().getString(R.string.label_add_document_question))
                .setExtra(extra)
                .setConfirmText(TheApp.getContext().getString(R.string.label_add_document))
                .setCancelText(TheApp.getContext().getString(R.string.label_no))
                .build();
    }

    /**
     * Saves the document the document dialog answered with ("ownerId_id[_accessKey]") to the
     * user's documents, showing the fragment's progress; the request tag, or null for an answer
     * that names no document.
     */
    public static String attach(Object extra, BaseFragment fragment) {
        if (!(extra instanceof String)) {
            return null;
        }
        String[] parts = ((String) extra).split("_");
        if (parts.length < 2) {
            return null;
        }
        int ownerId;
        int id;
        try {
            ownerId = Integer.parseInt(parts[0]);
            id = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        String accessKey = parts.length > 2 ? parts[2] : null;
        fragment.showLoading();
        return ApiRequests.addDocument(ownerId, id, accessKey, fragment.getCommandReceiver());
    }

    /** Reposts the post to the user's wall without a comment; the request tag. */
    public static String repost(VKApiPost post, DetachableCommandResultReceiver receiver) {
        return ApiRequests.repostToWall(post.toAttachmentString(), null, receiver);
    }

    /**
     * Asks before reporting the post. Confirming answers dialogId with the post's
     * "ownerId_postId", which UserFormatter.sendReport takes.
     */
    public static DialogFragment reportDialog(VKApiPost post, int dialogId) {
        return reportDialog(post.owner_id + "_" + post.id, R.string.label_report_post_question, dialogId);
    }

    /**
     * Asks before reporting the owner (a user, a community's negated id, or a chat's peer id).
     * Confirming answers dialogId with the id as text.
     */
    public static DialogFragment createReportDialog(int ownerId, int dialogId) {
        return reportDialog(String.valueOf(ownerId), R.string.label_report_profile_question, dialogId);
    }

    private static DialogFragment reportDialog(String target, int messageRes, int dialogId) {
        return new MessageDialog.Builder(dialogId, TheApp.getContext().getString(R.string.label_report),
                TheApp.getContext().getString(messageRes))
                .setExtra(target)
                .setConfirmText(TheApp.getContext().getString(R.string.label_yes))
                .setCancelText(TheApp.getContext().getString(R.string.label_no))
                .build();
    }
}
