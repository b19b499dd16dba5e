/*
 * Shows the texts of one conversation's messages as a plain list. onCreateView builds the ListView
 * and its string adapter, onActivityCreated sends a single history request for the dialog id from
 * newInstance, and showResult fills the adapter from that answer. The adapter is created before
 * the request goes out, so it exists when the answer arrives.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import api.ApiRequests
import app.ui.fragment.BaseFragment
import com.vk.sdk.api.model.VKApiMessagesWithProfiles

/**
 * The texts a conversation's swear-word check goes through: its latest messages, newest first. The
 * app has no word list, so none is marked.
 */
class MatPreviewFragment : BaseFragment() {
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Tag of the history request, used to tell its answer from others.
     */
    private var historyRequestId: String? = null

    companion object {
        private const val ARG_DIALOG_ID = "arg.DIALOG_ID"

        fun newInstance(dialogId: Int): MatPreviewFragment {
            val f = MatPreviewFragment()
            val args = Bundle()
            args.putInt(ARG_DIALOG_ID, dialogId)
            f.arguments = args
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1)
        val list = ListView(inflater.context)
        list.adapter = adapter
        return list
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        historyRequestId = ApiRequests.getHistory(requireArguments().getInt(ARG_DIALOG_ID), 0, 0, 200, false, commandReceiver)
    }

    override fun showResult(command: String, result: Any?) {
        // Any other answer goes to the base fragment.
        if (command != historyRequestId) {
            super.showResult(command, result)
            return
        }
        // The list is cleared first, so a repeated answer replaces it instead of adding to it.
        adapter.clear()
        for (message in (result as VKApiMessagesWithProfiles).messages) {
            // Messages with null or empty text get no row.
            if (!message.text.isNullOrEmpty()) {
                adapter.add(message.text)
            }
        }
    }
}
