/*
 * Lets the user edit one of their existing comments and sends the edit through the request that
 * matches the kind of item the comment belongs to. newInstance packs the comment and that parent
 * item into the fragment arguments, and onActivityCreated reads the parent back. submitEdits loads
 * the comment's text and attachments into the shared editor state. buildEditRequest then picks a
 * post, topic, photo, video or market request from the parent's runtime type, passing the comment
 * id, the parent's owner and the pending attachment strings.
 */
package app.ui.fragment;

import android.os.Bundle;

import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiModel;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiTopic;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKAttachments;

import api.ApiRequests;
import util.Logger;

import java.util.ArrayList;

public class EditCommentFragment extends BaseEditFragment<VKApiComment> {

    /**
     * Parent item of the comment. It is restored in onActivityCreated and must be non-null from
     * then on, because its runtime type decides which edit request is built.
     */
    private VKApiModel commentedEntity;

    public static EditCommentFragment newInstance(VKApiComment what, VKApiModel commentedEntity) {
        EditCommentFragment fragment = new EditCommentFragment();

        Bundle args = new Bundle();
        Logger.log("EditCommentFragment newInstance()");
        args.putParcelable("arg.target_editable", what);
        args.putParcelable("arg.commented_entity", commentedEntity);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // At most two attachments can be added to an edited comment.
        setMaxAttachments(2);
    }

    @Override
    protected boolean isCommunityAdmin() {
        return false;
    }

    @Override
    protected void submitEdits() {
        // Puts the cursor after the existing text. Each attachment that addVkAttachment returns
        // false for is still kept as its attachment string in pendingChanges, so it is sent with
        // the edit.
        textInput.setText(editable.text);
        textInput.setSelection(textInput.getText().length());

        for (VKAttachments.VKApiAttachment entity : editable.attachments) {
            if (!addVkAttachment(entity)) {
                pendingChanges.add(entity.toAttachmentString().toString());
            }
        }
    }


    @Override
    protected String buildEditRequest(String text, ArrayList<String> pendingChanges) {
        // Stays null when the parent is none of the five handled types, and the caller then
        // receives null.
        String request = null;
        if (commentedEntity instanceof VKApiPost) {
            VKApiPost post = (VKApiPost) commentedEntity;
            request = ApiRequests.editPostComment(editable.getId(), post.owner_id, text, pendingChanges, commandReceiver);
        } else if (commentedEntity instanceof VKApiTopic) {
            VKApiTopic topic = (VKApiTopic) commentedEntity;
            // Topic comments need the topic id as well as the owner id, unlike the other four
            // kinds.
            request = ApiRequests.editTopicComment(editable.getId(), topic.owner_id, topic.getId(), text, pendingChanges, commandReceiver);
        } else if (commentedEntity instanceof VKApiPhoto) {
            VKApiPhoto photo = (VKApiPhoto) commentedEntity;
            request = ApiRequests.editPhotoComment(editable.getId(), photo.owner_id, text, pendingChanges, commandReceiver);
        } else if (commentedEntity instanceof VKApiVideo) {
            VKApiVideo video = (VKApiVideo) commentedEntity;
            request = ApiRequests.editVideoComment(editable.getId(), video.owner_id, text, pendingChanges, commandReceiver);
        } else if (commentedEntity instanceof VKApiMarket) {
            VKApiMarket market = (VKApiMarket) commentedEntity;
            request = ApiRequests.editMarketComment(editable.getId(), market.owner_id, text, pendingChanges, commandReceiver);
        }

        return request;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            commentedEntity = getArguments().getParcelable("arg.commented_entity");
        }

        // A missing parent argument fails at creation time rather than later inside
        // buildEditRequest.
        if (commentedEntity == null) {
            throw new NullPointerException("Commented entity could not be null!");
        }
    }

}
