/*
 * Builds one YoutubeView per platform-view request from Flutter, giving each the messenger and
 * lifecycle flow this factory was constructed with.
 */
package youtube.plugin

import android.content.Context
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import kotlinx.coroutines.flow.StateFlow

class YoutubeViewFactory(
    private val binaryMessenger: BinaryMessenger,
    private val lifecycleState: StateFlow<Lifecycle.Event>
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // Creation params arrive decoded by StandardMessageCodec, so the Dart side must send a map
        // for this cast to succeed.
        val params = args as HashMap<String, *>
        return YoutubeView(context!!, viewId, params, binaryMessenger, lifecycleState)
    }

}
