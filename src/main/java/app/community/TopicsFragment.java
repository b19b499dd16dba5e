package app.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiTopic;
import com.vk.sdk.api.model.VKList;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import api.ApiRequests;
import api.IntentFactory;
import app.newsfeed.TopicClickListener;
import app.ui.fragment.RowsListFragment;

/**
 * The discussion topics of a community's board, paged 40 at a time from the network. A tap opens
 * the topic through the host's TopicClickListener.
 */
public class TopicsFragment extends RowsListFragment<VKList<VKApiTopic>, VKApiTopic> {

    private static final int PAGE_SIZE = 40;
    private static final int REQUEST_NEW_TOPIC = 1;

    private int groupId;

    /** groupId is the community's (positive) id. */
    public static TopicsFragment newInstance(int groupId) {
        TopicsFragment fragment = new TopicsFragment();
        Bundle args = new Bundle();
        args.putInt("arg.group_id", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getArguments().getInt("arg.group_id");
    }

    /** Loads the board again, e.g. after a topic was added. */
    @Override
    public void reload() {
        super.reload();
    }

    @Override
    protected String requestPage(int offset) {
        return ApiRequests.getTopics(groupId, offset, PAGE_SIZE, commandReceiver);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_topics_empty);
    }

    /**
     * The FAB (shown when the community allows new topics): the new-topic screen for this board,
     * with the host's community; the board loads again once a topic was added.
     */
    @Override
    public void onPlaybackStarted() {
        Activity activity = getActivity();
        VKApiCommunityFull community = activity == null ? null
                : (VKApiCommunityFull) activity.getIntent().getParcelableExtra("extra.EXTRA_COMMUNITY");
        startActivityForResult(IntentFactory.createNewTopicIntent(groupId, community, false), REQUEST_NEW_TOPIC);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NEW_TOPIC) {
            if (resultCode == Activity.RESULT_OK) {
                reload();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // rows

    @Override
    public String getTitle(VKApiTopic topic) {
        return topic.title;
    }

    /** Marks a fixed and a closed topic. */
    @Override
    public String getSubtitle(VKApiTopic topic) {
        StringBuilder marks = new StringBuilder();
        if (topic.is_fixed) {
            marks.append(TheApp.getContext().getString(R.string.label_topic_fixed_mark));
        }
        if (topic.is_closed) {
            if (marks.length() > 0) {
                marks.append(", ");
            }
            marks.append(TheApp.getContext().getString(R.string.label_topic_closed_mark));
        }
        return marks.toString();
    }

    @Override
    public String getImageUrl(VKApiTopic topic) {
        return null;
    }

    @Override
    public void onItemClick(VKApiTopic topic) {
        Activity activity = getActivity();
        if (activity instanceof TopicClickListener) {
            ((TopicClickListener) activity).openTopic(topic);
        }
    }
}
