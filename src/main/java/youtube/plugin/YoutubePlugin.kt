/*
 * Connects a Flutter engine to its host activity for an embedded platform view. Attaching to the
 * engine registers a view factory under a fixed view type. Attaching to an activity subscribes to
 * the application's activity lifecycle callbacks. Callbacks from the remembered activity become
 * Lifecycle events written to one state flow, which the factory hands to every view it creates.
 */
package youtube.plugin

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class YoutubePlugin : FlutterPlugin, ActivityAware, Application.ActivityLifecycleCallbacks {

    companion object

    private var activityBinding: ActivityPluginBinding? = null
    // Lifecycle events of the attached activity, shared with every created view
    private val lifecycleState = MutableStateFlow(Lifecycle.Event.ON_CREATE)
    /**
     * Hash code of the attached activity, checked in each callback because the application reports
     * lifecycle callbacks for all of its activities.
     */
    private var activityHash: Int? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The factory gets the flow itself, so a view created later reads the latest event as its
        // current value, starting from ON_CREATE before any callback arrives.
        binding.platformViewRegistry.registerViewFactory(
            "plugins.example/youtube",
            YoutubeViewFactory(binding.binaryMessenger, lifecycleState)
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activityBinding = binding
        this.activityHash = binding.activity.hashCode()
        // The callbacks are registered on the Application, so they keep arriving until
        // onDetachedFromActivity unregisters this instance.
        binding.activity.application.registerActivityLifecycleCallbacks(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.activity?.application?.unregisterActivityLifecycleCallbacks(this)
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Re-attaching overwrites activityHash with the hash of the activity in the new binding
        // and registers the callbacks again.
        this.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.onDetachedFromActivity()
    }

    // Only events of the activity this plugin is attached to are forwarded
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity.hashCode() != activityHash) return
        // The write runs asynchronously on GlobalScope instead of the calling thread. StateFlow
        // ignores a write equal to its current value, so collectors see only changes.
        GlobalScope.launch { lifecycleState.value = Lifecycle.Event.ON_CREATE }
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity.hashCode() != activityHash) return
        GlobalScope.launch { lifecycleState.value = Lifecycle.Event.ON_START }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity.hashCode() != activityHash) return
        GlobalScope.launch { lifecycleState.value = Lifecycle.Event.ON_RESUME }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity.hashCode() != activityHash) return
        GlobalScope.launch { lifecycleState.value = Lifecycle.Event.ON_PAUSE }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity.hashCode() != activityHash) return
        GlobalScope.launch { lifecycleState.value = Lifecycle.Event.ON_STOP }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity.hashCode() != activityHash) return
        GlobalScope.launch { lifecycleState.value = Lifecycle.Event.ON_DESTROY }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
