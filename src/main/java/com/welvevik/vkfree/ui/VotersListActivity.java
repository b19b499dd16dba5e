/*
 * Lists the voters in a single VotersListFragment and opens a user's profile when one is tapped.
 * On first creation the fragment is built from the vote holder parcel in the intent and added
 * under a fixed tag. After recreation the same tag finds the instance the fragment manager
 * restored, so createContentHandler returns the live fragment in both cases.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.vk.sdk.api.model.VKApiUser;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.VotersListFragment;
import handlers.UserClickHandler;
import api.IntentFactory;

public class VotersListActivity extends BaseActivity implements UserClickHandler.Listener {

    private VotersListFragment votersFragment;

    @Override
    public void onUserClick(VKApiUser user) {
        // Each click starts the intent that IntentFactory builds for that user.
        startActivity(IntentFactory.getUserIntent(user));
    }

    @Override
    protected BaseFragment createContentHandler() {
        return votersFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);
        addToolbarTitleOptions(true, getString(R.string.voters_label));

        if (savedInstanceState == null) {
            AddVoteCommand.VoteHolder votes = getIntent().getParcelableExtra("extra.VOTE_HOLDER");
            votersFragment = VotersListFragment.newInstance21(votes, 0, false);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, votersFragment, "com.welvevik.vkfree.ui.VotersListFragment")
                    .commit();
        } else {
            votersFragment = (VotersListFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.VotersListFragment");
        }
    }

}
