/*
 * Shows a YouTube embed page in a JavaScript-enabled WebView, as a platform view created with a
 * videoId param. Dart can switch videos by calling loadVideo with an id string on the view's own
 * channel, and other methods get notImplemented. A main-thread coroutine collects lifecycle events
 * and pauses or resumes the WebView to match. dispose stops that coroutine and the channel handler
 * before it destroys the WebView.
 */
package youtube.plugin

import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class YoutubeView(
    context: Context,
    viewId: Int,
    params: HashMap<String, *>,
    binaryMessenger: BinaryMessenger,
    lifecycleState: StateFlow<Lifecycle.Event>
) : PlatformView {

    private val webView = WebView(context)
    // Each view has its own channel, named after its id
    private val channel = MethodChannel(binaryMessenger, "plugins.example/youtube_$viewId")
    // Follows the activity's lifecycle on the main thread until dispose
    private val lifecycleScope = CoroutineScope(Dispatchers.Main)

    init {
        webView.settings.javaScriptEnabled = true
        loadVideo(params["videoId"] as String)
        channel.setMethodCallHandler { call, result ->
            if (call.method == "loadVideo") {
                loadVideo(call.arguments as String)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
        lifecycleScope.launch {
            // A StateFlow gives a new collector its current value first, so a view created while
            // the activity is paused is paused at once.
            lifecycleState.collect { event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> webView.onPause()
                    Lifecycle.Event.ON_RESUME -> webView.onResume()
                    else -> {}
                }
            }
        }
    }

    private fun loadVideo(videoId: String) {
        webView.loadUrl("https://www.youtube.com/embed/$videoId")
    }

    override fun getView(): View = webView

    override fun dispose() {
        lifecycleScope.cancel()
        channel.setMethodCallHandler(null)
        webView.destroy()
    }
}
