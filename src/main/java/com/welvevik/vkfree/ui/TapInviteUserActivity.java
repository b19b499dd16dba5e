/*
 * Hosts BonusInviteFragment for the TapUser from "extra.EXTRA_TAP_USER", in a drawerless layout
 * with the inherited floating button hidden. The fragment is created on first launch and found by
 * its tag after recreation. Confirm callbacks are forwarded to it, and on close its current user
 * is returned as "extra.user" with RESULT_OK.
 */
package com.welvevik.vkfree.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvevik.reader.R;
import com.welvevik.vkfree.inapp.tap.TapUser;
import com.welvevik.vkfree.ui.fragment.BonusInviteFragment;

public class TapInviteUserActivity extends BaseFabRefreshActivity {

    private BonusInviteFragment mFragment;

    @Override
    protected int getLayoutResId() {
        // Layout without a drawer, matching hasDrawer returning false.
        return R.layout.activity_main_no_drawer;
    }

    @Override
    public boolean hasDrawer() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        addToolbarTitleOptions(true, getString(R.string.label_bonus_invite_friend));

        // fab comes from BaseFabRefreshActivity and is not used on this screen.
        fab.setVisibility(View.GONE);

        // Creation and restore must use the same tag, or the restored fragment would not be found.
        if (savedInstanceState == null) {
            mFragment = BonusInviteFragment.newInstance((TapUser) getIntent().getParcelableExtra(
                    "extra.EXTRA_TAP_USER"));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, mFragment,
                            "com.welvevik.vkfree.ui.TapInviteUserFragment")
                    .commit();
        } else {
            mFragment = (BonusInviteFragment) getSupportFragmentManager().findFragmentByTag(
                    "com.welvevik.vkfree.ui.TapInviteUserFragment");
        }
    }

    @Override
    public void onConfirm(int event, Object obj) {
        if (mFragment != null) {
            mFragment.onConfirm(event, obj);
        }
    }

    @Override
    protected void onBeforeClose() {
        // Result is set only when the fragment exists, so the caller always receives the user from
        // the live fragment.
        if (mFragment != null) {
            Intent result = new Intent();
            result.putExtra("extra.user", mFragment.getUser());
            setResult(RESULT_OK, result);
        }
    }

    @Override
    public void onCancel2(int event, Object obj) {

    }
}
