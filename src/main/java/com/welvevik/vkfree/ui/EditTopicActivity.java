/*
 * Hosts the board topic editing fragment under a close-icon toolbar titled for the topic. The
 * topic parcelable is read from the intent only when the activity is first created and given to
 * the new fragment. After recreation the restored fragment is found by tag. Each confirmation goes
 * to the fragment when it exists, and cancellations are ignored.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiTopic;

import app.community.EditTopicFragment;

import app.ui.fragment.BaseFragment;

public class EditTopicActivity extends BaseActivity {


    private EditTopicFragment fragment;

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_bar_close_svg ;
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
        addToolbarTitleOptions(true, getString(R.string.label_topic));

        if (savedInstanceState == null) {
            // The extra is read only here; on recreation the restored fragment is used without
            // reading it again.
            VKApiTopic topicInfo = getIntent().getParcelableExtra("extra.EXTRA_TOPIC_INFO");

            fragment = EditTopicFragment.newInstance(topicInfo);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, fragment, "com.welvevik.vkfree.ui.EditTopicFragment")
                    .commit();
        } else {
            fragment = (EditTopicFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.EditTopicFragment");
        }
    }

    @Override
    public void onConfirm(int requestCode, Object arg) {
        // All request codes are forwarded, with no base-class fallback.
        if (null != fragment) {
            fragment.onConfirm(requestCode, arg);
        }
    }

    @Override
    public void onCancel2(int requestCode, Object arg) {
        // empty
    }
}
