/*
 * Hosts BonusInstallAppFragment for a TapUser passed in the launching intent's
 * "extra.EXTRA_TAP_USER" extra. On first creation the fragment is built and added under a fixed
 * tag; after recreation the existing one is found by that tag. On close the fragment's current
 * user is returned to the caller as "extra.user" with RESULT_OK.
 */
package com.welvevik.vkfree.ui;

import android.content.Intent;
import android.os.Bundle;

import com.welvevik.reader.R;
import com.welvevik.vkfree.inapp.tap.TapUser;
import com.welvevik.vkfree.ui.fragment.BonusInstallAppFragment;

public class TapInstallAppActivity extends BaseActivity {

    /**
     * Null if the tag lookup finds nothing after recreation; in that case no result is set.
     */
    private BonusInstallAppFragment mFragment;

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);

        addToolbarTitleOptions(true, getString(R.string.label_bonus_install_app));

        // After recreation the fragment manager restores the fragment itself, so only a lookup by
        // the same tag is needed.
        if (savedInstanceState == null) {
            mFragment = BonusInstallAppFragment.newInstance((TapUser) getIntent().getParcelableExtra(
                    "extra.EXTRA_TAP_USER"));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, mFragment,
                            "com.welvevik.vkfree.ui.TapInstallAppActivity")
                    .commit();
        } else {
            mFragment = (BonusInstallAppFragment) getSupportFragmentManager().findFragmentByTag(
                    "com.welvevik.vkfree.ui.TapInstallAppActivity");
        }
    }

    @Override
    protected void onBeforeClose() {
        // The result is set only when the fragment exists; otherwise the caller gets the default
        // result.
        if (mFragment != null) {
            Intent result = new Intent();
            result.putExtra("extra.user", mFragment.getUser());
            setResult(RESULT_OK, result);
        }
    }
}
