/*
 * Lists a community's discussion topics in a single fragment, without a navigation drawer.
 * onCreate reads the group id and community from the intent, creates TopicsFragment once or finds
 * it by tag after recreation, and makes it both presenter and content handler. The add button
 * shows only when the community allows creating topics. Tapping a topic opens its details, with
 * the topic's fields copied into the intent.
 */
package com.welvevik.vkfree.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiTopic;

import api.IntentFactory;
import app.community.TopicsFragment;
import app.newsfeed.TopicClickListener;
import app.ui.fragment.BaseFragment;
import graphics.IconLoader;

public class TopicsActivity extends BaseDrawerActivity implements TopicClickListener {

    private TopicsFragment topicsFragment;
    private int            groupId;
    private VKApiCommunityFull community;

    @Override
    protected int getSelectedNavItem() {
        return 0;
    }

    @Override
    protected Drawable getFabDrawable() {
        return IconLoader.getDrawable(TheApp.getAppContext(), R.drawable.fab_add_svg);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main_no_drawer;
    }

    @Override
    public boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void openTopic(VKApiTopic topic) {
        // groupId comes from this activity's intent, not from the topic.
        startActivity(IntentFactory.newTopicIntent(topic.id, groupId, topic.created_by, topic.title, topic.is_closed, topic.is_fixed));
    }

    @Override
    protected BaseFragment createContentHandler() {
        // Returns the fragment set in onCreate.
        return topicsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        addToolbarTitleOptions(true, getString(R.string.label_topics));
        if (shouldApplyTheme()) {
            themeManager.setStatusBarColor(getColorPrimaryDark());
        }

        // Defaults to 0 when the extra is absent.
        groupId = getIntent().getIntExtra("extra.GROUP_ID", 0);
        community = getIntent().getParcelableExtra("extra.EXTRA_COMMUNITY");

        if (savedInstanceState == null) {
            topicsFragment = TopicsFragment.newInstance(groupId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, topicsFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_TOPIC").commit();
        } else {
            topicsFragment = (TopicsFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_TOPIC");
        }
        presenter = topicsFragment;

        if (fab != null) {
            // A missing community extra hides the button, the same as can_create_topic being
            // false.
            fab.setVisibility((community != null && community.can_create_topic) ? View.VISIBLE : View.GONE);
        }
    }
}
