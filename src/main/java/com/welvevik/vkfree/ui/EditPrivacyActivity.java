/*
 * Hosts the profile privacy settings fragment under a toolbar with the profile privacy title. The
 * fragment is created without arguments on first launch and found by tag after recreation. Every
 * confirmation is forwarded to it, and cancellations are ignored.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import fragment.EditPrivacyFragment;

public class EditPrivacyActivity extends BaseActivity {

    private EditPrivacyFragment fragment;

    @Override
    protected BaseFragment createContentHandler() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);
        addToolbarTitleOptions(true, getString(R.string.settings_label_profile_privacy));

        // Fresh launch only. On recreation the fragment manager already holds the restored
        // fragment, so adding another would duplicate it.
        if (savedInstanceState == null) {
            fragment = EditPrivacyFragment.newInstance();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, fragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_EDIT_PRIVACY")
                    .commit();
        } else {
            fragment = (EditPrivacyFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_EDIT_PRIVACY");
        }
    }

    @Override
    public void onConfirm(int requestCode, Object arg) {
        // No request-code filter and no base-class fallback, so without a fragment the
        // confirmation is lost.
        if (null != fragment) {
            fragment.onConfirm(requestCode, arg);
        }
    }

    /**
     * The empty body means cancellations from dialogs on this screen have no effect.
     */
    @Override
    public void onCancel2(int requestCode, Object arg) {
    }

}
