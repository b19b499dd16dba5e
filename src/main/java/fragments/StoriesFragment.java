package fragments;

import android.os.Bundle;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiStory;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.ui.adapter.VKStoriesWithAuthor;
import com.welvevik.vkfree.video.BaseStoryPlayerActivity;
import com.welvevik.vkfree.video.StoryPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import api.ApiRequests;
import api.IntentFactory;
import app.dialog.MessageDialog;
import app.ui.fragment.RowsListFragment;
import net.ApiRequest;

/**
 * The stories of one owner, or with owner 0 the stories of the user's feed, loaded from the
 * network. A tap shows the story's photo or plays its video in the story player; a long tap on one of the user's own
 * stories asks to delete it (dialog 1012, which the host passes back to onConfirm).
 */
public class StoriesFragment extends RowsListFragment<VKList<VKApiStory>, VKApiStory> {

    /** The delete confirmation; its extra is the story's "owner_id". */
    private static final int DIALOG_DELETE = 1012;

    private int ownerId;
    /** The stories' owners by id, as the answers name them. */
    private final Map<Integer, AuthorHolder> owners = new HashMap<>();
    private String deleteRequestTag;

    public static StoriesFragment newInstance(int ownerId, boolean extended) {
        StoriesFragment fragment = new StoriesFragment();
        Bundle args = new Bundle();
        args.putInt("arg.owner_id", ownerId);
        args.putBoolean("arg.extended", extended);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ownerId = getArguments().getInt("arg.owner_id", 0);
    }

    @Override
    protected String requestPage(int offset) {
        // the stories come in one answer
        return offset == 0 ? ApiRequests.getStories(ownerId, commandReceiver) : null;
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_stories_empty);
    }

    @Override
    public void onConfirm(int id, Object data) {
        if (id == DIALOG_DELETE) {
            // "owner_id"; a community owner keeps its minus sign
            String[] ids = ((String) data).split("_");
            showLoading();
            deleteRequestTag = ApiRequests.deleteStory(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]),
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
            // the answer is the deleted story's "owner_id"
            String[] ids = ((String) result).split("_");
            int owner = Integer.parseInt(ids[0]);
            int storyId = Integer.parseInt(ids[1]);
            for (VKApiStory story : new ArrayList<>(rows().getItems())) {
                if (story.owner_id == owner && story.id == storyId) {
                    rows().remove(story);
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

    /** The FAB (own stories, on tablets): the story recorder, to add a story. */
    @Override
    public void onPlaybackStarted() {
        startActivity(new Intent().setClassName(TheApp.getContext(), "com.welvevik.vkfree.ui.StoryRecorderActivity"));
    }

    // rows

    @Override
    protected ArrayList<VKApiStory> convertData(VKList<VKApiStory> data) {
        if (data instanceof ApiRequests.Stories && ((ApiRequests.Stories) data).owners != null) {
            for (VKApiUserFull user : ((ApiRequests.Stories) data).owners.profiles) {
                owners.put(user.id, new AuthorHolder(user));
            }
            for (VKApiCommunityFull community : ((ApiRequests.Stories) data).owners.groups) {
                owners.put(-community.id, new AuthorHolder(community));
            }
        }
        return super.convertData(data);
    }

    /** The story's owner, or what it holds when the answer doesn't name the owner. */
    @Override
    public String getTitle(VKApiStory story) {
        return owners.containsKey(story.owner_id) ? owners.get(story.owner_id).getName() : getSubtitle(story);
    }

    @Override
    public String getSubtitle(VKApiStory story) {
        return TheApp.getContext().getString(story.video != null ? R.string.label_story_kind_video : R.string.label_story_kind_photo);
    }

    @Override
    public String getImageUrl(VKApiStory story) {
        if (story.photo != null) {
            return story.photo.getOriginalDrawable();
        }
        return story.video != null ? story.video.photo_320 : null;
    }

    @Override
    public void onItemClick(VKApiStory story) {
        if (story.photo != null) {
            startActivity(IntentFactory.photoIntent(story.photo));
        } else if (story.video != null) {
            // the owner's stories in the player, from this one on
            ArrayList<VKApiStory> stories = new ArrayList<>();
            for (VKApiStory item : rows().getItems()) {
                if (item.owner_id == story.owner_id) {
                    stories.add(item);
                }
            }
            startActivity(new Intent(getActivity(), StoryPlayerActivity.class)
                    .putExtra(BaseStoryPlayerActivity.EXTRA_STORIES, new VKStoriesWithAuthor(stories, owners.get(story.owner_id)))
                    .putExtra(BaseStoryPlayerActivity.EXTRA_POSITION, stories.indexOf(story)));
        }
    }

    @Override
    public boolean onItemLongClick(VKApiStory story) {
        if (!ApiRequests.getInstance().isCurrentUser(story.owner_id)) {
            return false;
        }
        DialogFragment dialog = MessageDialog.newInstanceWithCancel(DIALOG_DELETE, 0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_story_delete_question),
                TheApp.getContext().getString(R.string.label_yes), true, story.owner_id + "_" + story.id, 0);
        dialog.setCancelable(true);
        showDialog(dialog, "delete_story_dialog");
        return true;
    }
}
