/*
 * Runs the calls file line by line against MainActivity, where each line is a word and an optional
 * argument after the first space. Some words drive Robolectric directly: permission, recognizer
 * results or errors, a YouTube view, activity pause or resume, and looper time. Any other word
 * goes to Dart's channel as a method call. After each line the looper runs what is due, and only
 * the calls to Dart made during that line are printed, counted from the list's size taken before
 * it.
 */
package vn.lanrilix.easyclass

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import java.time.Duration

/**
 * The start: launches MainActivity under Robolectric and plays Dart's part from the calls file named
 * by -Dcalls, printing each reply and each call that the app sends to Dart. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        // Media plays as on a device: prepared at once, then a second long, with no sound
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = controller.get().flutterEngine
        val dart = engine.dartExecutor
        val mainLooper = shadowOf(Looper.getMainLooper())
        var views = 0
        // -Dcalls must be set, or the File constructor gets null and throws.
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val what = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            val sent = dart.callsToDart.size
            println("> $line")
            // An argument of "true" or "false" is sent as a Boolean and an empty one as null, so
            // "start_asset true" sends true and "pause_audio" sends null.
            when (what) {
                "grant" -> shadowOf(controller.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
                "speech" -> recognizer.triggerOnResults(Bundle().apply {
                    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, ArrayList(argument.split(' ')))
                })
                "speech_error" -> recognizer.triggerOnError(argument.toInt())
                "youtube" -> {
                    // views++ numbers views 0, 1, 2, so each view gets its own channel.
                    val view = engine.createPlatformView("plugins.example/youtube", views++, hashMapOf("videoId" to argument))
                    println("view shows " + shadowOf(view.view as WebView).lastLoadedUrl)
                }
                "pause" -> controller.pause()
                "resume" -> controller.resume()
                "wait" -> mainLooper.idleFor(Duration.ofMillis(argument.toLong()))
                else -> println("reply: " + dart.invokeFromDart(
                    "easylearning.conversation", what, argument.toBooleanStrictOrNull() ?: argument.ifEmpty { null }))
            }
            mainLooper.idle()
            dart.callsToDart.drop(sent).forEach { println("to Dart: ${it.method} ${it.arguments ?: ""}") }
        }
    }
}
