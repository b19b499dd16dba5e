/*
 * Shows a VK document in the inherited web screen and adds share, download and add-to-my-documents
 * actions. onCreate replaces the launching intent with a web intent built from the document before
 * the parent's onCreate runs. Adding a document sends a request through ApiRequests with a
 * DetachableCommandResultReceiver. The key returned by that call lets showResult and
 * onRequestFailed close the progress dialog only for this request. The receiver's callback is
 * cleared in onDestroy.
 */
package com.welvevik.vkfree.ui

import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import api.IntentFactory
import api.ApiRequests
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import com.welvevik.vkfree.commands.CommandService
import com.welvevik.vkfree.utils.DetachableCommandResultReceiver
import com.welvevik.vkfree.utils.DetachableCommandResultReceiver.ReceiverCallback
import com.welvevik.vkfree.utils.ExceptionWithErrorCode
import com.welvevik.vkfree.utils.ResultHelper
import com.vk.sdk.api.model.VKApiDocument
import app.ui.fragment.BaseFragment
import net.ApiRequest
import settings.AppSettings
import util.Downloads

class DocumentActivity : WebActivity(), ReceiverCallback {

    private lateinit var document: VKApiDocument
    private lateinit var resultReceiver: DetachableCommandResultReceiver
    /**
     * Null until the add action runs; it is matched against operation names reported by the
     * receiver.
     */
    private var requestKey: String? = null

    override fun showMessage(message: String?) {
        ResultHelper.handleMessage(message)
    }

    override fun onRequestError(operationName: String?, exception: ExceptionWithErrorCode?, request: ApiRequest<*>?) {
        ResultHelper.handleError(this, operationName, exception, request)
    }

    override fun onRequestFailed(operationName: String?, exception: ExceptionWithErrorCode?, request: ApiRequest<*>?) {
        // Failures with API error code 1 are not reported to the user, but a null exception still
        // is.
        if (exception == null || exception.apiErrorCode != 1) {
            ResultHelper.handleFailure(this, operationName, exception, request)
        }

        // The dialog is closed even for code 1 failures, as long as the failed operation is this
        // activity's request.
        if (operationName == requestKey) {
            dismissProgressDialog()
        }
    }

    override fun createContentHandler(): BaseFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The !! throws if the extra is absent.
        document = intent.getParcelableExtra(EXTRA_DOCUMENT)!!

        // A document url U with access key K yields the address U&access_key=K.
        val intent = IntentFactory.webIntent(
            document.title,
            "${document.url}&access_key=${document.access_key}", true, true
        )

        setIntent(intent)

        super.onCreate(savedInstanceState)

        // Created during onCreate on the main thread, the Handler delivers results on that thread.
        resultReceiver = DetachableCommandResultReceiver(TheApp.getAppContext(), CommandService::class.java, Handler())
        resultReceiver.receiver = this
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Orders 97 to 99 keep share, add and download in that sequence after other menu items
        // with lower orders.
        menu.add(0, R.id.action_share_with_friend, 97, R.string.action_share_with_friend)

        // The stored user id is converted to Int to compare with owner_id, so the add item appears
        // only for documents owned by someone else.
        val myId = AppSettings.getUserId().toInt()
        if (myId != document.owner_id) {
            menu.add(0, R.id.action_add_to_documents, 98, R.string.label_add_to_documents)
        }
        menu.add(0, R.id.action_download, 99, R.string.action_download)

        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share_with_friend -> {
                // An IllegalStateException from building or starting the share intent is
                // swallowed, and the item still counts as handled.
                try {
                    startActivity(IntentFactory.shareDocumentIntent(document))
                } catch (ignored: IllegalStateException) {
                }

                return true
            }
            R.id.action_download -> {
                Downloads.downloadDocument(this, document)
                return true
            }
            R.id.action_add_to_documents -> {
                showDefaultProgressDialog()

                // The returned key is kept so showResult and onRequestFailed can tell this
                // request's results from others.
                requestKey = ApiRequests.addDocument(
                    document.owner_id,
                    document.id, document.access_key,
                    resultReceiver
                )

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun showResult(operationName: String?, data: Any?) {
        if (operationName == requestKey) {
            dismissProgressDialog()
        }
    }

    override fun onDestroy() {
        // Cleared so that results arriving after destruction no longer call into this activity.
        resultReceiver.receiver = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_DOCUMENT = "arg.EXTRA_DOCUMENT"
    }
}
