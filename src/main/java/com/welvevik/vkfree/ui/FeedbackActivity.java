/*
 * Drawer screen showing the notifications fragment as its content. It selects navigation item 2,
 * hides the floating button and uses the feedback title without a back arrow. The fragment is
 * added on first creation and found by tag after recreation. It is also assigned to the inherited
 * presenter field.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import app.ui.fragment.NotificationsFragment;

import app.ui.fragment.BaseFragment;

public class FeedbackActivity extends BaseDrawerActivity {

    private NotificationsFragment fragment;

    @Override
    protected int getSelectedNavItem() {
        return 2;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        addToolbarTitleNoBack(TheApp.getAppContext().getString(R.string.title_feedback));
        fab.setVisibility(View.GONE);

        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            fragment = NotificationsFragment.newInstance();
            // add rather than replace, because this path runs only on first creation, before any
            // fragment is in the container.
            ft.add(R.id.fragment, fragment, "NotificationsFragment");
            ft.commit();
        } else {
            // The tag must match the one used in add, or the lookup returns null and presenter is
            // set to null.
            fragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag("NotificationsFragment");
        }

        // Set on both paths, so presenter always refers to the fragment currently shown.
        presenter = fragment;
    }

    public boolean useDrawer() {
        return true;
    }

}
