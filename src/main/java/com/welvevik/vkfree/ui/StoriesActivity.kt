/*
 * Lists stories for an owner in a StoriesFragment, either as a main-menu screen with the full
 * layout or as a standalone screen with a back arrow. Intent extras select the owner, an extended
 * flag and main-menu mode. These drive the layout, the toolbar, fab visibility and whether a
 * black-list menu item is offered. Dialog results with request code 1012 are handled here or by
 * the fragment, and all others go to the base class.
 */
package com.welvevik.vkfree.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import api.IntentFactory
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import app.ui.fragment.BaseFragment
import fragments.StoriesFragment
import com.welvevik.vkfree.ui.ResourceHelper

class StoriesActivity : BaseDrawerActivity() {

    private var ownerId: Int = 0
    private var extended: Boolean = false
    private var isMainMenu: Boolean = false

    /**
     * Recomputed on each read: ownerId 0 on a tablet gives true, while ownerId 5 outside the main
     * menu gives false on any device.
     */
    private val shouldShowFab: Boolean
        get() = (isMainMenu || ownerId == 0) && TheApp.isTablet()


    private lateinit var mFragment: StoriesFragment


    override fun getSelectedNavItem(): Int = 12

    override fun getFabDrawable(): Drawable = ResourceHelper.getDrawable(TheApp.getContext(), R.drawable.fab_add_svg)

    /**
     * Depends on isMainMenu, which onCreate sets before calling super.onCreate.
     */
    override fun getLayoutResId(): Int = if (isMainMenu) {
            R.layout.activity_main
        } else {
            R.layout.activity_main_no_drawer
        }

    override fun onCancel2(requestCode: Int, data: Any?) {
        // A cancel with code 1012 is dropped, so neither the fragment nor the base class sees it.
        if (requestCode == 1012) {
            // nothing to do here
        } else {
            super.onCancel2(requestCode, data)
        }
    }

    override fun createContentHandler(): BaseFragment {
        return mFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so the layout choice sees the intent value instead of the
        // default false; ownerId and extended are only read afterwards.
        isMainMenu = intent.getBooleanExtra(EXTRA_IS_MAIN_MENU, false)

        super.onCreate(savedInstanceState)

        window.setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground))

        ownerId = intent.getIntExtra(EXTRA_OWNER_ID, 0)
        extended = intent.getBooleanExtra(EXTRA_EXTENDED, false)

        if (!isMainMenu) {
            addToolbarTitleOptions(true, getString(R.string.label_stories))
            if (shouldApplyTheme()) {
                themeManager.setStatusBarColor(colorPrimaryDark)
            }
        } else {
            addToolbarTitleNoBack(TheApp.getContext().getString(R.string.label_stories))
        }

        if (savedInstanceState == null) {
            mFragment = StoriesFragment.newInstance(ownerId, extended)
            supportFragmentManager.beginTransaction().replace(R.id.fragment, mFragment, TAG_FRAGMENT).commit()
        } else {
            mFragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) as StoriesFragment
        }

        presenter = mFragment

        // Placed after ownerId is read, since shouldShowFab depends on it.
        fab?.visibility = if (shouldShowFab) View.VISIBLE else View.GONE

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Only the ownerId 0 case gets the black-list item, which onOptionsItemSelected then
        // opens.
        if (ownerId == 0) {
            menu.add(0, R.id.menu_black_list, 0, R.string.label_black_list)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.menu_black_list) {
            startActivity(IntentFactory.getStoriesBlackListIntent())
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun isDrawerEnabled(): Boolean {
        return false
    }

    override fun onConfirm(requestCode: Int, data: Any?) {
        if (requestCode == 1012) {
            mFragment.onConfirm(requestCode, data)
        } else {
            super.onConfirm(requestCode, data)
        }
    }


    companion object {
        private val TAG_FRAGMENT = "com.welvevik.vkfree.ui.TAG_FRAGMENT_STORIES"

        val EXTRA_OWNER_ID = "extra.OWNER_ID"
        val EXTRA_EXTENDED = "extra.EXTENDED"

        val EXTRA_IS_MAIN_MENU = "EXTRA.IS_MAIN_MENU"
    }
}
