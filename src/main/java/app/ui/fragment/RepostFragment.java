/*
 * Reposts an attachment to the user's wall or to a chosen community, with an optional comment.
 * startCommunityPicker opens a picker activity, and an OK result stores the community id and opens
 * the comment dialog. repostWithComment opens the same dialog with community 0. Confirming dialog
 * 1008 sends a community or wall repost and keeps its request tag. showResult and onRequestFailed
 * clear the matching tag and show a toast for community requests, while the item and community id
 * survive recreation through the saved-state bundle.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import api.ApiRequests;
import api.IntentFactory;
import app.dialog.EditTextDialogFragment;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKAttachments;
import net.ApiRequest;

public class RepostFragment extends BaseFragment {

	/**
	 * Tag of the wall repost in flight. While it is non-null, further wall confirmations are
	 * dropped, and a result or failure with this tag clears it.
	 */
	protected String pendingPostRequest;
	/**
	 * Tag of the community repost in flight, used to pick the community toasts; unlike the wall
	 * tag it never blocks a new request.
	 */
	protected String pendingGroupRequestTag;
	/**
	 * Target community, where 0 means the user's own wall.
	 */
	protected int communityId;
	/**
	 * Must be set before dialog 1008 is confirmed, because onConfirm dereferences it without a
	 * null check.
	 */
	protected VKAttachments.VKApiAttachment lastRepostedItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the values written in onSaveInstanceState so a confirmation after recreation
		// still has its item and target; the pending tags are not restored.
		if (savedInstanceState != null) {
			lastRepostedItem = savedInstanceState.getParcelable("mLastRepostedItem");
			communityId = savedInstanceState.getInt("mCommunityId");
		}
	}

	protected void startCommunityPicker(VKAttachments.VKApiAttachment item) {
		// Cleared up front, so only an OK picker result can set a community.
		communityId = 0;
		lastRepostedItem = item;

		// 2001: community picker request
		startActivityForResult(IntentFactory.createPickCommunityIntent(), 2001);
	}

	protected void repostWithComment(VKAttachments.VKApiAttachment item) {
		communityId = 0;
		lastRepostedItem = item;

		showCommentDialog();
	}

	protected void showCommentDialog() {
		// 1008: optional comment dialog
		DialogFragment dialog = EditTextDialogFragment.newInstanceWithOptions(1008,
				TheApp.getContext().getString(R.string.label_add_your_comment), null, TheApp.getContext().getString(R.string.label_hint_text), null, false, false);
		dialog.setCancelable(true);
		showDialog(dialog, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mLastRepostedItem", lastRepostedItem);
		outState.putInt("mCommunityId", communityId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
			// A missing extra falls back to 0, which routes the repost to the wall.
			communityId = data.getIntExtra("extra.RESULT_COMMUNITY_ID", 0);
			showCommentDialog();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfirm(int requestCode, Object data) {
		if (requestCode == 1008) {
			String comment = (String) data;
			// For example, communityId 0 posts to the wall, while 42 posts to community 42.
			if (communityId != 0) {
				pendingGroupRequestTag = ApiRequests.repostToCommunity(lastRepostedItem.toAttachmentString(), communityId, comment, commandReceiver);
			} else {
				// Ignores a second wall confirmation while one is pending, such as a double tap.
				if (pendingPostRequest != null) {
					return;
				}

				pendingPostRequest = ApiRequests.repostToWall(lastRepostedItem.toAttachmentString(), comment, commandReceiver);
			}
		} else {
			super.onConfirm(requestCode, data);
		}
	}

	@Override
	public void showResult(String requestTag, Object result) {
		if (requestTag.equals(pendingPostRequest)) {
			pendingPostRequest = null;
		}
		// The else is tied only to the community check, so a wall-tag match is cleared and still
		// passed to super.showResult.
		if (requestTag.equals(pendingGroupRequestTag)) {
			pendingGroupRequestTag = null;
			Toast.makeText(getActivity(), R.string.label_post_appear_in_group, Toast.LENGTH_LONG).show();
		} else {
			super.showResult(requestTag, result);
		}
	}

	@Override
	public void onRequestFailed(String requestTag, ExceptionWithErrorCode ex, ApiRequest<?> returnedRequest) {
		if (requestTag.equals(pendingPostRequest)) {
			pendingPostRequest = null;
		}
		// A community failure shows an access-denied toast instead of going to the base handler.
		if (requestTag.equals(pendingGroupRequestTag)) {
			pendingGroupRequestTag = null;
			Toast.makeText(getActivity(), R.string.label_access_denied, Toast.LENGTH_LONG).show();
		} else {
			super.onRequestFailed(requestTag, ex, returnedRequest);
		}
	}
}
