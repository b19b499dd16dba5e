/*
 * Shows one message and its author in a ThreadFragment, with no drawer and a hidden fab. Both
 * values come from intent extras. The fragment is created once and found again by tag after
 * recreation. It is installed as presenter and receives the dialog callbacks.
 */
package com.welvevik.vkfree.ui

import android.os.Bundle
import android.view.View
import com.welvevik.reader.R
import com.welvevik.vkfree.ui.adapter.AuthorHolder
import com.vk.sdk.api.model.VKApiMessage
import app.ui.fragment.BaseFragment
import app.ui.fragment.ThreadFragment

class SingleMessageActivity : BaseFabRefreshActivity() {

    private lateinit var fragment: ThreadFragment
    private lateinit var message: VKApiMessage
    private lateinit var author: AuthorHolder

    override fun getLayoutResId(): Int = R.layout.activity_main_no_drawer

    override fun isDrawerEnabled(): Boolean {
        return false
    }

    override fun onCancel2(requestCode: Int, data: Any?) {
        fragment.onCancel2(requestCode, data)
    }

    override fun createContentHandler(): BaseFragment? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Both extras are read before super.onCreate and must be present; the !! throws if either
        // is missing.
        message = intent.getParcelableExtra<VKApiMessage>(EXTRA_MESSAGE)!!
        author = intent.getParcelableExtra<AuthorHolder>(EXTRA_AUTHOR)!!

        super.onCreate(savedInstanceState)

        window.setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground))

        addToolbarTitleOptions(true, getString(R.string.label_dialog_message))

        fab.visibility = View.GONE

        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // by tag rather than added a second time.
        if (savedInstanceState == null) {
            fragment = ThreadFragment.newInstance(message, author)
            supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment, TAG_FRAGMENT).commit()
        } else {
            fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) as ThreadFragment
        }

        // Set after both branches, so the presenter is the same instance that receives confirm and
        // cancel.
        presenter = fragment
    }

    override fun onConfirm(requestCode: Int, data: Any?) {
        fragment.onConfirm(requestCode, data)
    }

    companion object {
        private val TAG_FRAGMENT = "com.welvevik.vkfree.ui.TAG_FRAGMENT_SINGLE_MESSAGE"

        private val EXTRA_MESSAGE = "extra.MESSAGE"
        private val EXTRA_AUTHOR = "extra.AUTHOR"
    }
}
