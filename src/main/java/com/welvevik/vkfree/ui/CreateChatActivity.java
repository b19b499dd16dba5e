/*
 * Hosts a friend-picking FriendsFragment for starting a new chat, with a toolbar title that
 * carries a counter of how many entries the fragment has selected. The fragment is added under a
 * fixed tag on first creation and found again by that tag after recreation, and confirmations are
 * passed to it.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.FriendsFragment;

public class CreateChatActivity extends BaseActivity {

    private FriendsFragment chatFragment;
    private TextView counterView;

    /**
     * counterView is assigned in onCreate, so this must not be called before then.
     */
    public void setCounter(int count) {
        counterView.setText(String.valueOf(count));
    }

    @Override
    protected BaseFragment createContentHandler() {
        return this.chatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this,
                R.attr.themeBackground));
        setContentView(R.layout.activity_toolbar_search);

        final String title = getString(R.string.label_title_new_chat);
        View view = addCustomToolbarView(true, title, R.layout.actionbar_title_counter);
        counterView = (TextView) view.findViewById(R.id.counter);

        if (savedInstanceState == null) {
            // The fragment manager restores the fragment itself after recreation, so it is built
            // only on first creation and otherwise looked up by the same tag.
            chatFragment = FriendsFragment.newForwardInstance(0, null, false, 2, null, null, null, null, null, null);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment,
                    this.chatFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_CHAT").commit();
        } else {
            this.chatFragment = (FriendsFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_CHAT");
        }

        // Seeds the counter from the fragment right after it is attached or found.
        setCounter(chatFragment.getSelectedCount());
    }

    @Override
    public void onConfirm(int cause, Object extra) {
        // delegate confirmation to the contained fragment
        if (chatFragment != null) {
            chatFragment.onConfirm(cause, extra);
        } else {
            super.onConfirm(cause, extra);
        }
    }

    /**
     * Cancel callbacks are dropped here rather than passed to the base class.
     */
    @Override
    public void onCancel2(int cause, Object extra) {
    }

}
