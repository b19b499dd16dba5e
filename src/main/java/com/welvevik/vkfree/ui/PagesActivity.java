/*
 * Shows a user's subscriptions in a toolbar screen, creating a SubscriptionsFragment for the
 * extra.USER_ID intent extra on a fresh start and finding it again by tag after recreation. It
 * also acts as the community adapter's listener, turning a tap on a community into an opened
 * profile.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.adapter.CommunityAdapter;

import api.IntentFactory;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.SubscriptionsFragment;

public class PagesActivity extends BaseActivity implements CommunityAdapter.CommunityListener {

    private SubscriptionsFragment pagesFragment;
    private int userId;

    @Override
    protected BaseFragment createContentHandler() {
        return pagesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);
        addToolbarTitleOptions(true, getString(R.string.label_pages));

        userId = getIntent().getIntExtra("extra.USER_ID", 0);

        if (savedInstanceState == null) {
            pagesFragment = SubscriptionsFragment.newInstance(userId);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, pagesFragment, "tag.frag_pages")
                    .commit();
        } else {
            pagesFragment = (SubscriptionsFragment) getSupportFragmentManager().findFragmentByTag("tag.frag_pages");
        }
    }

    /**
     * A holder type of -1 keeps the id as is, and any other type negates it, so id 7 with type 0
     * opens profile -7; the holder's name and photo go along.
     */
    @Override
    public void onCommunityClick(CommunityAdapter.CommunityHolder holder) {
        startActivity(IntentFactory.profile(holder.type == -1 ? holder.id : -holder.id,
                holder.name, holder.photo));
    }

    /**
     * Long clicks are accepted but do nothing.
     */
    @Override
    public void onCommunityLongClick(CommunityAdapter.CommunityHolder holder) {

    }
}
