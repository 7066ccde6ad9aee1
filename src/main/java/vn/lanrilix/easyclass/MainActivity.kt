/*
 * Connects a Flutter UI to a native speech and audio controller over one method channel.
 * Configuring the engine registers plugins, opens the channel, builds the controller with a
 * callback that sends its events back over the same channel, and then installs the call handler.
 * Dart calls start or stop recording, play a URL, stop the player or play feedback. Each handled
 * call replies with its own method name.
 */
package vn.lanrilix.easyclass

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import speech.audio.SpeechAudioController
import java.io.IOException

class MainActivity() : FlutterActivity() {

    private val channelName = "easylearning.conversation"
    val permissionRequestCode = 10000
    /**
     * Set before the handler is installed, so handled calls find it non-null.
     */
    private var audioManager: SpeechAudioController? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, channelName
        )
        audioManager = SpeechAudioController(
            this,
            AudioCallback(channel)
        )
        // Installed after the controller exists, so no call can arrive before audioManager is set.
        channel.setMethodCallHandler { call, result ->
            handleMethodCall(this, call, result)
        }
    }

    private fun handleMethodCall(
        activity: MainActivity,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // The branches are separate checks, but the method names differ, so at most one runs per
        // call.
        if (call.method == "start_record") {
            activity.audioManager?.startListening()
            result.success("start_record")
        }

        if (call.method == "stop_record") {
            activity.audioManager?.stopListening()
            result.success("stop_record")
        }

        if (call.method == "start_audio") {
            // The arguments must be a String URL. Any other type throws here before a reply is
            // sent.
            // A URL that cannot be opened is answered with an error.
            try {
                activity.audioManager?.playUrl(call.arguments as String)
                result.success("start_audio")
            } catch (e: IOException) {
                result.error("start_audio", e.message, null)
            }
        }

        if (call.method == "pause_audio") {
            activity.audioManager?.stopPlayer()
            result.success("pause_audio")
        }

        if (call.method == "start_asset") {
            // The arguments must be a Boolean; any other type throws here before a reply is sent.
            activity.audioManager?.playFeedback(call.arguments as Boolean)
            result.success("start_asset")
        }
    }

    /**
     * Passes controller events to Dart as channel calls; only a speech result carries an argument,
     * the recognized text.
     */
    class AudioCallback(private val channel: MethodChannel) : SpeechAudioController.Callback {
        /**
         * A pause is reported as stop_record, the same name Dart uses to stop recording.
         */
        override fun onPause() {
            channel.invokeMethod("stop_record", null)
        }

        override fun onPlaybackReady() {
            channel.invokeMethod("audio_ready", null)
        }

        override fun onPlaybackEnded() {
            channel.invokeMethod("audio_finish", null)
        }

        override fun onSpeechResult(text: String) {
            channel.invokeMethod("listen_text", text)
        }
    }
}
