/*
 * A screen of buttons that lead to music sources, each logging its own analytics event before
 * acting. Three buttons launch a given package if it is installed and otherwise open its store
 * page through IntentFactory. The fourth opens a web page in a web-view activity started for a
 * result, with arg.EXTRA_CLEAR_COOKIE set to true, and shows a toast. The playback callbacks do
 * nothing, and isPlaying always returns true.
 */
package app.ui.fragment

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import api.IntentFactory
import com.welvevik.reader.R
import com.welvevik.vkfree.TheApp
import com.welvevik.vkfree.ui.BookmarkListFragment
import util.Analytics
import util.Logger

class MusicFragment : BaseFragment(), BookmarkListFragment {
    private lateinit var rootView: View

    companion object {
        fun newInstance(): MusicFragment {
            val f = MusicFragment()
            f.arguments = Bundle()
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.trace(32)

        rootView = inflater.inflate(R.layout.fragment_dialog_music, container, false)

        val btn1 = rootView.findViewById<View>(R.id.btn1)
        btn1.setOnClickListener {
            Analytics.logEvent("music_radiorussia")
            val packageName = "com.allaboutradio.radiorussia"
            openInstalledApp(packageName)
        }
        val btn2 = rootView.findViewById<View>(R.id.btn2)
        btn2.setOnClickListener {
            Analytics.logEvent("music_bmpplayer")
            val packageName = "mp3.com.exampledev.bmpplayer"
            openInstalledApp(packageName)
        }
        val btn3 = rootView.findViewById<View>(R.id.btn3)
        btn3.setOnClickListener {
            Analytics.logEvent("music_freemusic")
            val packageName = "com.musicstreaming.freemusic"
            openInstalledApp(packageName)
        }
        val btnPlaylist = rootView.findViewById<View>(R.id.btn_playlist)
        btnPlaylist.setOnClickListener {
            Analytics.logEvent("music_playlist")
            val url = "https://m.vk.ru/audio"
            openVkAudio(url)
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onPlaybackStopped() {

    }

    override fun onPlaybackStarted() {

    }

    override fun onPlaybackPaused() {

    }

    /**
     * The root's layout params must be MarginLayoutParams, or the cast throws.
     */
    override fun onProgressChanged(topMargin: Int) {
        val params = rootView.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = topMargin
        rootView.layoutParams = params
    }

    override fun isPlaying(): Boolean {
        return true
    }

    /**
     * getPackageInfo serves as an existence check: it returns for an installed package and throws
     * NameNotFoundException for a missing one, which becomes false. Other exceptions are not
     * caught and propagate.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            TheApp.getAppContext().packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Falls back to the store page in two cases: the package is missing, or it is installed but
     * getLaunchIntentForPackage returns null because it has no launcher activity.
     */
    private fun openInstalledApp(packageName: String) {
        if (isPackageInstalled(packageName)) {
            val launchIntent = TheApp.getAppContext().packageManager.getLaunchIntentForPackage(packageName)

            if (launchIntent != null) {
                startActivity(launchIntent)
            } else {
                IntentFactory.openAppInStore(activity, packageName)
            }
        } else {
            IntentFactory.openAppInStore(activity, packageName)
        }
    }

    private fun openVkAudio(url: String) {
        val intent = IntentFactory.createWebViewIntent(TheApp.getAppContext().getString(R.string.label_music), url, true, false)
        intent.putExtra("arg.EXTRA_CLEAR_COOKIE", true)

        // The web view starts under request code 1927, and the toast is shown as soon as the
        // activity is launched, not after the page loads.
        startActivityForResult(intent, 1927)
        Toast.makeText(activity, R.string.settings_title_additional_toast, Toast.LENGTH_SHORT).show()
    }
}
