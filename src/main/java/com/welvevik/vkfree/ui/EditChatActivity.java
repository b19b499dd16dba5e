/*
 * Hosts the chat editing fragment under a close-icon toolbar and forwards dialog confirmations and
 * item updates to it. The conversation parcelable is read from the intent only on first creation
 * and given to the new fragment. After recreation the restored fragment is found by tag instead.
 * Cancellations are ignored.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.conversation.VKApiConversation;

import java.util.Objects;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.EditChatFragment;
import app.ui.fragment.ItemChangeListener;

public class EditChatActivity extends BaseActivity implements ItemChangeListener {

    private EditChatFragment fragment;

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_bar_close_svg;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);
        addToolbarTitleOptions(true, getString(R.string.label_title_chat));

        if (savedInstanceState == null) {
            // The conversation extra is read only on this path; a recreated activity does not read
            // it again.
            VKApiConversation chatInfo = getIntent().getParcelableExtra("extra.EXTRA_CHAT_INFO");

            fragment = EditChatFragment.newInstance(chatInfo);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, fragment, "com.welvevik.vkfree.ui.EditChatFragment")
                    .commit();
        } else {
            fragment = (EditChatFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.EditChatFragment");
        }
    }

    @Override
    public void onCancel2(int requestCode, Object arg) {
        // empty
    }

    @Override
    public void onConfirm(int requestCode, Object arg) {
        // Every request code goes to the fragment, with no base-class fallback; if no fragment was
        // found, the confirmation is dropped.
        if (null != fragment) {
            fragment.onConfirm(requestCode, arg);
        }
    }

    @Override
    public void onItemUpdate(int position) {
        // The position is passed to the fragment unchanged.
        if (null != fragment && Objects.nonNull(fragment)) {
            fragment.onItemUpdate(position);
        }
    }

}
