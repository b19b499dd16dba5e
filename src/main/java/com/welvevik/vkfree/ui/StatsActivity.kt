/*
 * Shows statistics for one dialog in a DialogStatsFragment. As a market listener, it opens market
 * and album screens when they are clicked. onCreate logs an analytics event, reads the dialog id
 * and author from the intent, then creates or restores the tagged fragment. That fragment becomes
 * the presenter and receives forwarded dialog callbacks.
 */
package com.welvevik.vkfree.ui

import android.os.Bundle
import android.view.View
import api.IntentFactory
import com.welvevik.reader.R
import com.welvevik.vkfree.ui.adapter.AuthorHolder
import com.vk.sdk.api.model.VKApiMarket
import com.vk.sdk.api.model.VKApiMarketAlbum
import app.ui.fragment.BaseFragment
import fragments.DialogStatsFragment
import fragments.MarketsFragment
import util.Analytics

class StatsActivity : BaseFabRefreshActivity(), MarketsFragment.MarketListener {

    private lateinit var fragment: DialogStatsFragment
    private var dialogId: Int = 0
    private lateinit var author: AuthorHolder

    override fun getLayoutResId(): Int = R.layout.activity_main_no_drawer

    override fun isDrawerEnabled(): Boolean {
        return false
    }

    /**
     * Opens the album screen from its owner id, id and title.
     */
    override fun onAlbumClick(album: VKApiMarketAlbum) {
        startActivity(IntentFactory.getMarketAlbumIntent(album.owner_id, album.id, album.title))
    }

    override fun onCancel2(requestCode: Int, data: Any?) {
        fragment.onCancel2(requestCode, data)
    }

    override fun createContentHandler(): BaseFragment? {
        return null
    }

    override fun onMarketClick(market: VKApiMarket) {
        startActivity(IntentFactory.getMarketIntent(market))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before the savedInstanceState check, so the event is logged on every onCreate,
        // recreation included.
        Analytics.logEvent("feature_analytics", "dialog_stats")

        // Keys are literal strings here; the dialog id falls back to 0, and a missing author
        // throws at the !!.
        dialogId = intent.getIntExtra("extra.DIALOG_ID", 0)
        author = intent.getParcelableExtra<AuthorHolder>("extra.AUTHOR")!!

        super.onCreate(savedInstanceState)

        window.setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground))

        addToolbarTitleOptions(true, getString(R.string.label_analyzer_dialog_stats_title))

        fab.visibility = View.GONE

        if (savedInstanceState == null) {
            fragment = DialogStatsFragment.newInstance(dialogId, author)
            supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment, TAG_FRAGMENT).commit()
        } else {
            fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) as DialogStatsFragment
        }

        // Assigned after both branches, so restored and new fragments are wired the same way.
        presenter = fragment
    }

    override fun onConfirm(requestCode: Int, data: Any?) {
        fragment.onConfirm(requestCode, data)
    }

    companion object {
        private val TAG_FRAGMENT = "com.welvevik.vkfree.ui.TAG_FRAGMENT_DIALOG_STATS"
    }
}
