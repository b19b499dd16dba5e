/*
 * Hosts one of several clearing screens, chosen by an integer type taken from the intent. onCreate
 * reads the type, logs it as an analytics event, sets a matching toolbar title and hides the FAB.
 * It then installs the matching fragment under a fixed tag, or finds it again after recreation.
 * Confirm and cancel callbacks are forwarded to that fragment, and album and market clicks open
 * new activities through IntentFactory.
 */
package com.welvevik.vkfree.ui

import android.os.Bundle
import android.view.View
import api.IntentFactory
import com.welvevik.reader.R
import com.vk.sdk.api.model.VKApiMarket
import com.vk.sdk.api.model.VKApiMarketAlbum
import app.ui.fragment.BaseFragment
import app.ui.fragment.ClearInfoFragment
import app.ui.fragment.ClearWallFragment
import fragments.ClearAnalyzerFragment
import fragments.MarketsFragment
import util.Analytics

class ClearDataActivity : BaseFabRefreshActivity(), MarketsFragment.MarketListener {

    /**
     * Stays 0, the likes type, when the extra is missing.
     */
    private var clearType = 0
    private lateinit var currentFragment: BaseFragment

    override fun createContentHandler(): BaseFragment? = null

    override fun getLayoutResId(): Int = R.layout.activity_main_no_drawer


    override fun isDrawerEnabled(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        clearType = intent.getIntExtra(EXTRA_TYPE, 0)
        // The event name embeds the raw number, so type 3 logs clear_type_3.
        Analytics.logEvent("feature_analytics", "clear_type_$clearType")

        super.onCreate(savedInstanceState)

        window.setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground))

        // The likes title is the default. The outer when lists only the six known types, so a
        // value such as 7 keeps the likes title, and the inner else covers type 0.
        var title: Int = R.string.label_analyzer_clear_likes
        when (clearType) {
            TYPE_ANALYZER_CLEAR_LIKES,
            TYPE_ANALYZER_CLEAR_WALL,
            TYPE_ANALYZER_REMOVE_INCOMING,
            TYPE_ANALYZER_REMOVE_DEAD_FRIENDS,
            TYPE_ANALYZER_REMOVE_DEAD_SUBSCRIBERS,
            TYPE_ANALYZER_LEAVE_COMMUNITIES -> title = when (clearType) {
                TYPE_ANALYZER_CLEAR_WALL -> R.string.label_analyzer_clear_wall
                TYPE_ANALYZER_REMOVE_INCOMING -> R.string.label_analyzer_remove_incoming
                TYPE_ANALYZER_REMOVE_DEAD_FRIENDS -> R.string.label_analyzer_remove_dead_friends
                TYPE_ANALYZER_REMOVE_DEAD_SUBSCRIBERS -> R.string.label_analyzer_remove_dead_subscribers
                TYPE_ANALYZER_LEAVE_COMMUNITIES -> R.string.label_analyzer_leave_communities
                else -> R.string.label_analyzer_clear_likes
            }
        }

        addToolbarTitleOptions(true, getString(title))

        fab.visibility = View.GONE

        // create a (new) fragment
        if (savedInstanceState == null) {
            // The wall type gets ClearWallFragment, types 2 to 5 ClearAnalyzerFragment, and the
            // likes and unknown types (titled as the likes) ClearInfoFragment.
            currentFragment = if (clearType == TYPE_ANALYZER_CLEAR_WALL) {
                ClearWallFragment.newInstance()
            } else if (clearType in TYPE_ANALYZER_REMOVE_INCOMING..TYPE_ANALYZER_LEAVE_COMMUNITIES) {
                ClearAnalyzerFragment.newInstance()
            } else {
                ClearInfoFragment.newInstance()
            }

            val ft = supportFragmentManager.beginTransaction()
            // The tag lets the else branch find this fragment again after the activity is
            // recreated.
            ft.replace(R.id.fragment, currentFragment, TAG_FRAGMENT_CLEAR_DATA).commit()
        } else {
            // After a restore the fragment manager has already re-added the fragment. The cast
            // throws if the tag is missing or holds a fragment of another type.
            currentFragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_CLEAR_DATA) as BaseFragment
        }

        if (currentFragment is BookmarkListFragment) {
            presenter = currentFragment as BookmarkListFragment
        }
    }

    override fun onAlbumClick(album: VKApiMarketAlbum) {
        startActivity(IntentFactory.albumIntent(album.owner_id, album.id, album.title))
    }

    override fun onMarketClick(market: VKApiMarket) {
        startActivity(IntentFactory.marketIntent(market))
    }

    override fun onConfirm(requestCode: Int, data: Any?) {
        // Both forwarders need currentFragment to have been assigned in onCreate; before that, the
        // lateinit access throws.
        currentFragment.onConfirm(requestCode, data)
    }

    override fun onCancel2(requestCode: Int, data: Any?) {
        currentFragment.onCancel2(requestCode, data)
    }

    companion object {
        const val TAG_FRAGMENT_CLEAR_DATA = "com.welvevik.vkfree.ui.TAG_FRAGMENT_CLEAR_DATA"

        const val EXTRA_TYPE = "extra.TYPE"

        /**
         * Values run from 0 to 5. The range check in onCreate relies on 2 through 5 staying
         * contiguous.
         */
        const val TYPE_ANALYZER_CLEAR_LIKES = 0
        const val TYPE_ANALYZER_CLEAR_WALL = 1
        const val TYPE_ANALYZER_REMOVE_INCOMING = 2
        const val TYPE_ANALYZER_REMOVE_DEAD_FRIENDS = 3
        const val TYPE_ANALYZER_REMOVE_DEAD_SUBSCRIBERS = 4
        const val TYPE_ANALYZER_LEAVE_COMMUNITIES = 5
    }

}
