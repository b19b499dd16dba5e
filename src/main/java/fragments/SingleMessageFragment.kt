package fragments

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.fragment.BaseFragment
import com.vk.sdk.api.model.VKApiMessage
import com.welvevik.reader.R
import com.welvevik.vkfree.ui.BaseFabRefreshActivity
import com.welvevik.vkfree.ui.BookmarkListFragment
import com.welvevik.vkfree.ui.adapter.AuthorHolder

/**
 * One message as it was handed over: its author's photo and name, its date and its text. There is
 * nothing to load, so a pull to refresh ends at once.
 */
class SingleMessageFragment : BaseFragment(), BookmarkListFragment {
    private var root: View? = null

    companion object {
        private const val ARG_MESSAGE = "arg.MESSAGE"
        private const val ARG_AUTHOR = "arg.AUTHOR"

        fun newInstance(message: VKApiMessage, author: AuthorHolder): SingleMessageFragment {
            val f = SingleMessageFragment()
            val args = Bundle()
            args.putParcelable(ARG_MESSAGE, message)
            args.putParcelable(ARG_AUTHOR, author)
            f.arguments = args
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val message = requireArguments().getParcelable<VKApiMessage>(ARG_MESSAGE)!!
        val author = requireArguments().getParcelable<AuthorHolder>(ARG_AUTHOR)!!
        val view = inflater.inflate(R.layout.fragment_single_message, container, false)
        view.findViewById<TextView>(R.id.name).text = author.name
        getImageLoader().displayImage(author.photo, view.findViewById(R.id.avatar), 0)
        view.findViewById<TextView>(R.id.date).text = DateUtils.formatDateTime(context, message.date * 1000,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        view.findViewById<TextView>(R.id.text).text = message.text
        root = view
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        root = null
    }

    override fun onPlaybackStarted() {}

    override fun onPlaybackPaused() {
        (activity as BaseFabRefreshActivity?)?.stopRefreshing()
    }

    override fun onPlaybackStopped() {}

    override fun onProgressChanged(topMargin: Int) {
        val root = root ?: return
        val params = root.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = topMargin
        root.layoutParams = params
    }

    override fun isPlaying(): Boolean {
        return root?.canScrollVertically(-1) ?: false
    }
}
