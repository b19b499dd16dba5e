/*
 * Shows the birthdays list as a drawer screen. The list fragment is added on first creation or
 * found by tag after recreation, and it is set as the presenter. Once creation finishes, the
 * stored birthdays count and the pending badge are both reset to zero.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.BirthdayListFragment;
import settings.AppSettings;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

public class BirthdaysActivity extends BaseDrawerActivity {

    private BirthdayListFragment birthdaysFragment;

    @Override
    protected int getSelectedNavItem() {
        return 5;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return birthdaysFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        addToolbarTitleNoBack(TheApp.getContext().getString(R.string.navdrawer_item_birthdays));

        fab.setVisibility(View.GONE);

        // The tag "BirthdaysFragment" links the add here with the lookup on recreation, so
        // changing one requires changing the other.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            birthdaysFragment = BirthdayListFragment.newInstance();
            ft.add(R.id.fragment, birthdaysFragment, "BirthdaysFragment");
            ft.commit();
        } else {
            birthdaysFragment = (BirthdayListFragment) getSupportFragmentManager().findFragmentByTag("BirthdaysFragment");
        }
        presenter = birthdaysFragment;
    }

    /**
     * Runs after onCreate and its restore steps, so opening this screen marks pending birthdays as
     * seen by zeroing both the saved count and the displayed pending count.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        AppSettings.setBirthdaysCount(0);
        setPendingCount(0);
    }

    @Override
    public boolean hasDrawer() {
        return true;
    }

}
