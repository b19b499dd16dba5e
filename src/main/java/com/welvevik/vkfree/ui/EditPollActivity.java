/*
 * Shows a poll in one fragment and chooses the mode from the intent. A poll parcelable opens that
 * poll for editing under the poll title. Without one, an owner id, poll id and board flag build
 * the fragment for a new poll under the new-poll title. The fragment is created on first launch
 * and found by tag afterwards. Confirmations with request code 5632 go to the fragment, and all
 * others go to the base class.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiPoll;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.EditPollFragment;

/**
 * Activity to allow view/edit the whole poll
 */
public class EditPollActivity extends BaseActivity {

    private EditPollFragment fragment;

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_bar_close_svg;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);

        VKApiPoll poll = getIntent().getParcelableExtra("EXTRA_POLL");
        // Missing ints default to 0 and the board flag to false. These three values are used only
        // when no poll object was passed.
        int ownerId = getIntent().getIntExtra("EXTRA_OWNER_ID", 0);
        int pollId = getIntent().getIntExtra("EXTRA_POLL_ID", 0);
        boolean isBoard = getIntent().getBooleanExtra("EXTRA_IS_BOARD", false);

        String title = getString(poll != null ? R.string.label_poll : R.string.label_new_poll);
        addToolbarTitle(title);

        if (savedInstanceState == null) {
            // A passed poll takes precedence over the id extras, even if the ids are also present.
            fragment = poll != null ? EditPollFragment.newInstanceForEdit(poll) : EditPollFragment.newInstanceForPoll(ownerId, pollId, isBoard);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, fragment, "TAG_FRAGMENT_EDIT_POLL")
                    .commit();
        } else {
            fragment = (EditPollFragment) getSupportFragmentManager()
                    .findFragmentByTag("TAG_FRAGMENT_EDIT_POLL");
        }
    }

    @Override
    public void onConfirm(int requestCode, Object arg) {
        // If the fragment lookup failed, a matching confirmation is dropped instead of falling
        // back to the base class.
        if (requestCode == 5632) {
            if (null != fragment) {
                fragment.onConfirm(requestCode, arg);
            }
        } else {
            super.onConfirm(requestCode, arg);
        }
    }

}
