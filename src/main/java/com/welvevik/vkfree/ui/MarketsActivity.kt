/*
 * Shows a MarketsFragment for the owner and album ids passed in the intent. The toolbar shows the
 * intent's title or a default label, and the FAB is hidden. The fragment is created on first
 * launch and found by tag after recreation; either way it becomes the presenter. Album and market
 * clicks from the fragment open new activities through IntentFactory.
 */
package com.welvevik.vkfree.ui

import android.os.Bundle
import android.view.View
import api.IntentFactory
import com.welvevik.reader.R
import com.vk.sdk.api.model.VKApiMarket
import com.vk.sdk.api.model.VKApiMarketAlbum
import app.ui.fragment.BaseFragment
import fragments.MarketsFragment

class MarketsActivity : BaseFabRefreshActivity(), MarketsFragment.MarketListener {

    private var albumId = 0
    private lateinit var marketsFragment: MarketsFragment

    override fun createContentHandler(): BaseFragment? = null

    override fun getLayoutResId(): Int = R.layout.activity_main_no_drawer


    override fun isDrawerEnabled(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra gives 0, which is passed unchanged to MarketsFragment.newInstance, the
        // same as the owner id below.
        albumId = intent.getIntExtra("extra.ALBUM_ID", 0)

        super.onCreate(savedInstanceState)

        window.setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground))

        var title = intent.getStringExtra("extra.TITLE")
        // Without a title extra, the toolbar falls back to the label_markets string.
        if (title == null) {
            title = getString(R.string.label_markets)
        }

        addToolbarTitleOptions(true, title)

        fab.visibility = View.GONE

        val ownerId = intent.getIntExtra("extra.OWNER_ID", 0)

        // create a (new) fragment
        if (savedInstanceState == null) {
            marketsFragment = MarketsFragment.newInstance(ownerId, albumId)

            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.fragment, marketsFragment, TAG_FRAGMENT_MARKETS).commit()
        } else {
            // The cast throws if, after a restore, the tag is missing or holds a fragment of
            // another type.
            marketsFragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_MARKETS) as MarketsFragment
        }

        // Assigned on both paths so that the presenter always refers to the fragment currently
        // shown.
        presenter = marketsFragment
    }

    override fun onAlbumClick(album: VKApiMarketAlbum) {
        startActivity(IntentFactory.albumIntent(album.owner_id, album.id, album.title))
    }

    override fun onMarketClick(market: VKApiMarket) {
        startActivity(IntentFactory.marketIntent(market))
    }

    companion object {
        const val TAG_FRAGMENT_MARKETS = "com.welvevik.vkfree.ui.TAG_FRAGMENT_MARKETS"
    }
}
