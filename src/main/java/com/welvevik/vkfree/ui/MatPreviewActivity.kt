/*
 * Hosts a MatPreviewFragment for the dialog id passed in the intent, keeping one fragment instance
 * under a fixed tag so it survives recreation. Dialog confirm and cancel callbacks that reach the
 * activity are forwarded to that fragment.
 */
package com.welvevik.vkfree.ui

import android.os.Bundle
import com.welvevik.reader.R
import app.dialog.DialogListener
import app.ui.fragment.BaseFragment
import fragments.MatPreviewFragment

class MatPreviewActivity : BaseActivity(), DialogListener {

    /**
     * Assigned only in onCreate; reading it earlier, through createContentHandler or a dialog
     * callback, throws because it is lateinit.
     */
    private lateinit var fragment: MatPreviewFragment
    private var dialogId: Int = 0

    override fun onCancel2(requestCode: Int, data: Any?) {
        fragment.onCancel2(requestCode, data)
    }

    override fun createContentHandler(): BaseFragment {
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mat)

        // Defaults to 0 when the extra is absent.
        dialogId = intent.getIntExtra(EXTRA_DIALOG_ID, 0)

        if (savedInstanceState == null) {
            fragment = MatPreviewFragment.newInstance(dialogId)
            supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment, TAG_FRAGMENT).commit()
        } else {
            fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) as MatPreviewFragment
        }
    }

    override fun onConfirm(requestCode: Int, data: Any?) {
        fragment.onConfirm(requestCode, data)
    }

    companion object {
        private val TAG_FRAGMENT = "com.welvevik.vkfree.ui.TAG_FRAGMENT_MAT_PREVIEW"

        private val EXTRA_DIALOG_ID = "extra.DIALOG_ID"
    }
}
