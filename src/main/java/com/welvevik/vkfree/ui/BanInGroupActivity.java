/*
 * Shows the ban-user screen for a group. It builds a ban fragment from the group and owner ids in
 * the launching intent and hosts it under a toolbar with a close icon. Dialog confirmations are
 * forwarded to that fragment.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.ui.fragment.BanUserFragment;
import app.ui.fragment.BaseFragment;

import com.welvevik.reader.R;

public class BanInGroupActivity extends BaseActivity {

    private BanUserFragment groupFragment;

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_bar_close_svg;
    }

    /**
     * Returns whatever groupFragment holds, which is set only once onCreate has run.
     */
    @Override
    protected BaseFragment createContentHandler() {
        return groupFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);
        addToolbarTitleOptions(true, getString(R.string.label_title_ban_user));

        // Missing extras default to 0 for both ids. After recreation the fragment manager has
        // already restored the fragment, so it is found by tag rather than built again.
        if (savedInstanceState == null) {
            groupFragment = BanUserFragment.newInstance(
                    getIntent().getIntExtra("extra.GROUP_ID", 0),
                    getIntent().getIntExtra("extra.OWNER_ID", 0));
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            //noinspection ConstantConditions
            ft.replace(R.id.fragment, groupFragment, "com.welvevik.vkfree.ui.BanInGroupFragment").commit();
        } else {
            groupFragment = (BanUserFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.BanInGroupFragment");
        }

    }

    /**
     * Confirmations go to the ban fragment when one is attached; cancellations are ignored.
     */
    @Override
    public void onConfirm(final int dialogId, final Object param) {
        if (groupFragment != null) {
            groupFragment.onConfirm(dialogId, param);
        }
    }

    @Override
    public void onCancel2(final int dialogId, final Object param) {
        // ignore
    }

}
