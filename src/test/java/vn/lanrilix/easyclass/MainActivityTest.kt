/*
 * Robolectric tests that act as Dart against MainActivity. Each test invokes a method on the
 * easylearning.conversation channel, checks the reply, then checks the calls the app sent back,
 * read through toDart. Speech runs through ShadowSpeechRecognizer and audio through
 * ShadowMediaPlayer, and time moves only when a test idles the main looper. JUnit makes a new
 * instance per test, so each test gets a fresh activity and engine.
 */
package vn.lanrilix.easyclass

import android.Manifest
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.WebView
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import youtube.plugin.YoutubeView
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val url = "https://example.org/a.mp3"
    /**
     * Every MediaPlayer the app creates, in creation order, so players.last() is the newest one.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val engine = controller.get().flutterEngine
    private val dart = engine.dartExecutor

    init {
        // Media plays as on a device: prepared at once, then a second long
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /**
     * Returns the handler's reply, such as the method name on success; what the handler throws
     * reaches the test.
     */
    private fun call(method: String, arguments: Any? = null) =
        dart.invokeFromDart("easylearning.conversation", method, arguments)

    /**
     * A call with arguments becomes "listen_text hello"; one with null arguments becomes just
     * "stop_record", because listOfNotNull drops the null.
     */
    private fun toDart() = dart.callsToDart.map { listOfNotNull(it.method, it.arguments).joinToString(" ") }

    /**
     * idle() runs only tasks already due; idle(1000) moves the clock one second, the length every
     * clip gets here.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun grantRecordAudio() =
        shadowOf(controller.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Test
    fun startRegistersPluginsAndRepliesWithMethodName() {
        assertEquals("pause_audio", call("pause_audio"))
        // createPlatformView throws for an unregistered type, so getting a YoutubeView shows the
        // plugin registered its factory.
        val view = engine.createPlatformView("plugins.example/youtube", 0, hashMapOf("videoId" to "abc"))
        assertTrue(view is YoutubeView)
    }

    @Test
    fun startRecordSendsEachCandidateThenStopRecord() {
        // The recognizer from before start_record, which the test then finds destroyed once a new
        // one is listening.
        val unused = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        grantRecordAudio()
        assertEquals("start_record", call("start_record"))
        assertTrue(shadowOf(unused).isDestroyed)
        assertEquals("en-US", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello", "yellow"))
        })
        // Each candidate in the results gives its own listen_text call, in order, before a single
        // stop_record.
        assertEquals(listOf("listen_text hello", "listen_text yellow", "stop_record"), toDart())
        assertTrue(recognizer().isDestroyed)
    }

    @Test
    fun recognitionErrorNoMatchAloneStopsRecord() {
        grantRecordAudio()
        call("start_record")
        // A network error sends nothing to Dart; only no-match ends the session.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals(emptyList<String>(), toDart())
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(listOf("stop_record"), toDart())
        assertTrue(recognizer().isDestroyed)
    }

    @Test
    fun startRecordWithoutPermissionRequestsItAndDoesNotListen() {
        call("start_record")
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(10000, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        // A null intent means startListening never ran on the latest recognizer.
        assertNull(recognizer().lastRecognizerIntent)
    }

    @Test
    fun stopRecordTellsDartOnce() {
        grantRecordAudio()
        call("start_record")
        assertEquals("stop_record", call("stop_record"))
        // The second stop_record adds no call, so Dart hears of the stop once per session.
        call("stop_record")
        assertEquals(listOf("stop_record"), toDart())
    }

    @Test
    fun startAudioTellsDartWhenPlaybackStartsAndEnds() {
        assertEquals("start_audio", call("start_audio", url))
        // audio_ready needs only one looper pass because preparation takes 0 ms; audio_finish
        // comes after the 1000 ms clip.
        idle()
        assertEquals(listOf("audio_ready"), toDart())
        idle(1000)
        assertEquals(listOf("audio_ready", "audio_finish"), toDart())

        call("start_audio", url)
        idle()
        shadowOf(players.last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals("audio_finish", toDart().last())

        // A non-string URL fails the cast in the handler, and the exception reaches the test
        // rather than an error reply.
        assertThrows(ClassCastException::class.java) { call("start_audio", 5) }
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.org/gone.mp3"), IOException("unreachable"))
        // A data source that throws when set gives an error reply with the method name as code and
        // the exception message.
        assertEquals("error start_audio: unreachable", call("start_audio", "https://example.org/gone.mp3"))
    }

    @Test
    fun pauseAudioStopsAndReleasesPlayer() {
        call("start_audio", url)
        idle()
        assertEquals("pause_audio", call("pause_audio"))
        // END is the state after release; idling 2000 ms, past the clip's length, then shows that
        // no audio_finish follows.
        assertEquals(State.END, shadowOf(players.single()).state)
        idle(2000)
        assertEquals(listOf("audio_ready"), toDart())
    }

    @Test
    fun startAssetPlaysFeedbackSound() {
        assertEquals("start_asset", call("start_asset", true))
        call("start_asset", false)
        assertEquals(listOf(R.raw.correct, R.raw.wrong), players.map { shadowOf(it).sourceResId })
        assertTrue(players.all { shadowOf(it).state == State.STARTED })
    }

    @Test
    fun youtubeViewShowsVideoFollowsLifecycleAndIsDisposed() {
        val view = engine.createPlatformView("plugins.example/youtube", 3, hashMapOf("videoId" to "abc"))
        val webView = shadowOf(view.view as WebView)
        assertEquals("https://www.youtube.com/embed/abc", webView.lastLoadedUrl)
        assertEquals(null, dart.invokeFromDart("plugins.example/youtube_3", "loadVideo", "xyz"))
        assertEquals("https://www.youtube.com/embed/xyz", webView.lastLoadedUrl)
        assertEquals(DartExecutor.NOT_IMPLEMENTED, dart.invokeFromDart("plugins.example/youtube_3", "play", null))

        controller.pause()
        // The plugin hands the event on from a background coroutine, and the view takes it on the main thread
        for (i in 1..200) {
            // Up to 200 passes of 10 ms, about two seconds of real time, before the assert below
            // fails.
            if (webView.wasOnPauseCalled()) break
            Thread.sleep(10)
            idle()
        }
        assertTrue(webView.wasOnPauseCalled())

        view.dispose()
        assertTrue(webView.wasDestroyCalled())
        // dispose removed the handler, so the channel has none and invokeFromDart throws.
        assertThrows(IllegalStateException::class.java) {
            dart.invokeFromDart("plugins.example/youtube_3", "loadVideo", "xyz")
        }
    }
}
