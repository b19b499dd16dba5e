/*
 * Hosts a document list fragment under a toolbar and routes document taps and confirmation
 * callbacks from it. When the launching intent's action is ACTION_PICK, a tapped document is sent
 * back to the caller as a result and the screen closes. Otherwise the document is opened through
 * an intent built by IntentFactory. The fragment is created on first launch and found again by its
 * tag after recreation, so the tag string in replace and findFragmentByTag must stay identical.
 */
package com.welvevik.vkfree.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiDocument;

import util.ExtraKeys;
import util.Logger;

import app.newsfeed.DocumentActionListener;

import api.IntentFactory;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.DocumentListFragment;

/**
 * The Docs list screen activity
 */
public class DocumentsActivity extends BaseActivity implements DocumentActionListener {

    /**
     * Content fragment, assigned in onCreate on both the fresh and the restored path and returned
     * as the content handler.
     */
    private DocumentListFragment mFragment;

    /**
     * Owner id from the intent extra, 0 when the extra is absent, handed to the fragment factory
     * on first creation.
     */
    private int mOwnerId;

    //==============================================================================================
    // DocumentActionListener

    @Override
    public void onDocumentSelected(VKApiDocument doc) {
        // TextUtils.equals accepts a null action, so an intent without an action falls through to
        // the open branch. In pick mode the document goes back under ExtraKeys.DOCUMENT with
        // RESULT_OK.
        if (TextUtils.equals(getIntent().getAction(), Intent.ACTION_PICK)) {
            Intent resultData = new Intent();
            resultData.putExtra(ExtraKeys.DOCUMENT, doc);
            setResult(RESULT_OK, resultData);
            finish();
        } else {
            if (doc != null) {
                try {
                    // Starting the viewer can throw, for example ActivityNotFoundException when
                    // nothing handles the intent, so any Throwable is logged instead of crashing
                    // the screen.
                    startActivity(IntentFactory.getDocumentIntent(doc));
                } catch (Throwable tr) {
                    Logger.exception(128, tr);
                }
            }
        }
    }

    @Override
    public void onDocumentDismissed(VKApiDocument doc) {
        // empty
    }

    //==============================================================================================
    // BaseActivity

    @Override
    protected BaseFragment createContentHandler() {
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);
        addToolbarTitle(getString(R.string.label_documents));

        mOwnerId = getIntent().getIntExtra("extra.EXTRA_OWNER_ID", 0);

        // A null bundle means first creation, the only time a new fragment is built and added.
        if (savedInstanceState == null) {
            mFragment = DocumentListFragment.newInstance(mOwnerId);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, mFragment, "com.welvevik.vkfree.ui.DocumentsFragment")
                    .commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so only the
            // reference is taken back by tag. Building another one here would put a second list in
            // the container.
            mFragment = (DocumentListFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.DocumentsFragment");
        }
    }

    @Override
    public void onConfirm(int requestCode, Object arg) {
        // Only request code 1 reaches the fragment. When the tag lookup found no fragment, that
        // confirmation is dropped rather than passed to the base class.
        if (requestCode == 1) {
            if (mFragment != null) {
                mFragment.onConfirm(requestCode, arg);
            }
        } else {
            super.onConfirm(requestCode, arg);
        }
    }
}
