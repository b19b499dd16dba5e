/*
 * Hosts a WebAuthFragment that loads the URL given in the intent; the title, layout and fragment
 * flags also come from extras. The fragment is added once under a fixed tag and found again by
 * that tag after recreation. Back presses go to the fragment first, and the activity handles them
 * only when the fragment cannot go back.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.WebAuthFragment;

public class WebActivity extends BaseActivity {

    private WebAuthFragment webFragment;

    @Override
    protected BaseFragment createContentHandler() {
        return webFragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBackPressed() {
        if (webFragment != null) {
            if (webFragment.goBack()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean hasOpenAction = getIntent().getBooleanExtra("arg.EXTRA_HAS_OPEN_ACTION", false);
        // The open-action flag picks the layout here and is also passed to the fragment.
        setContentView(hasOpenAction ? R.layout.activity_toolbar_ex : R.layout.activity_toolbar);

        String title = getIntent().getStringExtra("arg.EXTRA_TITLE");
        String url = getIntent().getStringExtra("arg.EXTRA_URL");
        boolean clearCookie = getIntent().getBooleanExtra("arg.EXTRA_CLEAR_COOKIE", false);
        boolean noLogin = getIntent().getBooleanExtra("arg.EXTRA_NO_LOGIN", false);


        // Falls back to the URL when the title extra is missing or empty.
        addToolbarTitle(TextUtils.isEmpty(title) ? url : title);

        if (savedInstanceState == null) {
            // The overview flag defaults to true when the extra is absent, unlike the other
            // boolean extras, which default to false.
            WebAuthFragment f = WebAuthFragment.newInstance(
                    url,
                    true,
                    getIntent().getBooleanExtra("arg.EXTRA_HAS_OVERVIEW", true),
                    hasOpenAction,
                    clearCookie,
                    noLogin);

            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(R.id.fragment, f, "WebFragment");
            t.commit();

            webFragment = f;
        } else {
            webFragment = (WebAuthFragment) getSupportFragmentManager().findFragmentByTag("WebFragment");
        }
    }
}
