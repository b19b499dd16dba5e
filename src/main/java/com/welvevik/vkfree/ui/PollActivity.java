/*
 * Hosts a ViewPollFragment for the poll and author passed in the intent. A new fragment is created
 * only on a first start; after recreation the existing one is found again by its tag. The activity
 * forwards list dialog picks to it.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.os.Parcelable;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.vk.sdk.api.model.VKApiPoll;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.ListDialogFragment;
import app.ui.fragment.ViewPollFragment;

public class PollActivity extends BaseActivity implements ListDialogFragment.ItemSelectedListener {

    private ViewPollFragment presenter;

    @Override
    public void onItemSelected(int requestId, int position, Parcelable data) {
        // Picks that arrive while no fragment is set are dropped.
        if (presenter != null) {
            presenter.onItemSelected(requestId, position, data);
        }
    }

    @Override
    protected BaseFragment createContentHandler()
    {
        return presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);
        addToolbarTitleOptions(true, getString(R.string.label_poll));

        VKApiPoll poll = getIntent().getParcelableExtra("extra.EXTRA_POLL");
        AuthorHolder holder = getIntent().getParcelableExtra("extra.EXTRA_AUTHOR");

        // Adding the fragment only when there is no saved state keeps a restored fragment from
        // getting a duplicate.
        if (savedInstanceState == null) {
            presenter = ViewPollFragment.newInstance(poll, holder);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, presenter, "com.welvevik.vkfree.ui.TAG_FRAGMENT_POLL")
                    .commit();
        } else {
            presenter = (ViewPollFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_POLL");
        }
    }
}
