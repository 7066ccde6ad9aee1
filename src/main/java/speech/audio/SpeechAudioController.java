/*
 * Drives microphone speech recognition and audio playback for the host activity, reporting each
 * event through Callback. startListening checks the record permission, swaps in a fresh
 * recognizer, stops any streamed audio and starts recognition. The shared recognitionListener
 * passes each recognized string to onSpeechResult and then tears the recognizer down, with onPause
 * coming from stopListening. playUrl replaces the single streamed MediaPlayer, wires its listeners
 * in configurePlayer and prepares it asynchronously. Preparation starts playback and reports
 * onPlaybackReady, while completion or error releases the player and reports onPlaybackEnded.
 * playFeedback plays a bundled clip on its own short-lived player.
 */
package speech.audio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;

import vn.lanrilix.easyclass.MainActivity;
import vn.lanrilix.easyclass.R;

/**
 * Holds at most one recognizer and one streamed player at a time, and each new start replaces the
 * previous one.
 */
public final class SpeechAudioController {
    private final MainActivity activity;

    /**
     * A recognizer is created here without a listener, and startListening destroys and recreates
     * it. Until then this instance only matters to stopListening, which would report onPause for
     * it.
     */
    public SpeechAudioController(MainActivity activity, Callback callBack) {
        this.activity = activity;
        this.callBack = callBack;
        this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this.activity);
        // Built once and attached to every recognizer that startListening creates. Most of its
        // callbacks only log.
        this.recognitionListener = new RecognitionListener() {
            @Override // android.speech.RecognitionListener
            public void onBeginningOfSpeech() {
                Log.e("tnam", "onReadyForSpeech: onBeginningOfSpeech");
            }

            @Override // android.speech.RecognitionListener
            public void onBufferReceived(byte[] buffer) {
                Log.e("tnam", "onReadyForSpeech: onBufferReceived");
            }

            @Override // android.speech.RecognitionListener
            public void onEndOfSpeech() {
                Log.e("tnam", "onReadyForSpeech: onEndOfSpeech");
            }

            @Override // android.speech.RecognitionListener
            public void onError(int error) {
                Log.e("tnam", "onReadyForSpeech: " + error);
                // Only ERROR_NO_MATCH ends the session here, and any exception from that teardown
                // is dropped. Other error codes leave the recognizer field set.
                if (error == SpeechRecognizer.ERROR_NO_MATCH) {
                    try {
                        SpeechAudioController.this.finishListening();
                    } catch (Exception unused) {
                    }
                }
            }

            @Override // android.speech.RecognitionListener
            public void onEvent(int eventType, Bundle params) {
                Log.e("tnam", "onReadyForSpeech: onEvent");
            }

            @Override // android.speech.RecognitionListener
            public void onPartialResults(Bundle partialResults) {
                Log.e("tnam", "onReadyForSpeech: onPartialResults");
            }

            @Override // android.speech.RecognitionListener
            public void onReadyForSpeech(Bundle params) {
                Log.e("tnam", "onReadyForSpeech: onReadyForSpeech");
            }

            @Override // android.speech.RecognitionListener
            public void onResults(Bundle results) {
                ArrayList<String> stringArrayList;
                // "results_recognition" is the SpeechRecognizer.RESULTS_RECOGNITION key. A null
                // bundle or a missing list sends no results and skips finishListening.
                if (results == null) {
                    stringArrayList = null;
                } else {
                    stringArrayList = results.getStringArrayList("results_recognition");
                }
                if (stringArrayList != null) {
                    for (String match : stringArrayList) {
                        // Every candidate match reaches onSpeechResult before listening stops, so
                        // onPause fires once per result set, after the last match.
                        SpeechAudioController.this.callBack.onSpeechResult(match);
                    }
                    SpeechAudioController.this.finishListening();
                }
            }

            @Override // android.speech.RecognitionListener
            public void onRmsChanged(float rmsdB) {
                Log.e("tnam", "onReadyForSpeech: onRmsChanged");
            }
        };
    }

    /**
     * Must run after mediaPlayer holds a player with its data source and before prepareAsync,
     * because the prepared listener is what starts playback. Exceptions are caught and their
     * message is discarded.
     */
    private final void configurePlayer() {
        try {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            AudioAttributes build = builder.build();
            MediaPlayer mediaPlayer = this.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.setAudioAttributes(build);
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnPreparedListener(player -> onPlayerPrepared(this, player));
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override // android.media.MediaPlayer.OnErrorListener
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        Log.e("tnam", "setOnErrorListener: setOnErrorListener");
                        SpeechAudioController.this.stopPlayer();
                        SpeechAudioController.this.callBack.onPlaybackEnded();
                        return false;
                    }
                });
                mediaPlayer.setOnCompletionListener(player -> onPlayerCompleted(this, player));
                mediaPlayer.setOnBufferingUpdateListener((player, percent) -> onPlayerBufferingUpdate(player, percent));
            }
        } catch (Exception e2) {
            e2.getMessage();
        }
    }

    private static final void onPlayerPrepared(SpeechAudioController controller, MediaPlayer player) {
        Log.e("tnam", "setOnPreparedListener: setOnPreparedListener");
        player.start();
        controller.callBack.onPlaybackReady();
    }

    private static final void onPlayerCompleted(SpeechAudioController controller, MediaPlayer player) {
        Log.e("tnam", "setOnCompletionListener: setOnCompletionListener");
        controller.stopPlayer();
        controller.callBack.onPlaybackEnded();
    }

    /**
     * Calls start() on every buffering progress report. The percent value is ignored.
     */
    private static final void onPlayerBufferingUpdate(MediaPlayer mp, int percent) {
        Log.e("tnam", "setOnBufferingUpdateListener: setOnBufferingUpdateListener");
        mp.start();
    }

    /**
     * Can be called repeatedly. Once the field is null, later calls do nothing.
     */
    public final void stopPlayer() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException unused) {
                // stop() is refused while preparing or after an error; release() below frees the
                // player in any state.
            }
        }
        MediaPlayer mediaPlayer2 = this.mediaPlayer;
        if (mediaPlayer2 != null) {
            mediaPlayer2.release();
        }
        this.mediaPlayer = null;
    }

    /**
     * Reports onPause only when a recognizer is held. Clearing the field means a second call
     * neither stops nor reports anything. The recognizer is not destroyed here.
     */
    public final void stopListening() {
        SpeechRecognizer speechRecognizer = this.speechRecognizer;
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
            this.speechRecognizer = null;
            this.callBack.onPause();
        }
    }

    // The recognizer is done once it has delivered its results or found no match, so after
    // stopListening it is destroyed. A stop from Dart leaves it to deliver what it heard.
    private void finishListening() {
        // The reference is kept before stopListening clears the field, so it can still be
        // destroyed afterwards.
        SpeechRecognizer finished = this.speechRecognizer;
        stopListening();
        if (finished != null) {
            finished.destroy();
        }
    }

    /**
     * Each call makes a new player that releases itself on completion. If create returns null,
     * nothing plays. These clips are separate from mediaPlayer, so stopPlayer does not stop them.
     */
    public final void playFeedback(boolean correct) {
        MediaPlayer create;
        if (correct) {
            create = MediaPlayer.create(this.activity.getContext(), R.raw.correct);
        } else {
            create = MediaPlayer.create(this.activity.getContext(), R.raw.wrong);
        }
        if (create != null) {
            create.setOnCompletionListener(player -> player.release());
            create.start();
        }
    }

    /**
     * Any previous stream is stopped and released first. An IOException from setDataSource reaches
     * the caller before listeners are wired or preparation begins.
     */
    public final void playUrl(String url) throws IOException {
        if (this.mediaPlayer != null) {
            stopPlayer();
        }
        this.mediaPlayer = new MediaPlayer();
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setDataSource(url);
        }
        configurePlayer();
        MediaPlayer mediaPlayer2 = this.mediaPlayer;
        if (mediaPlayer2 != null) {
            // Returns at once. Playback begins later in onPlayerPrepared.
            mediaPlayer2.prepareAsync();
        }
    }

    public final void startListening() {
        try {
            if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                if (this.speechRecognizer != null) {
                    // The old recognizer is destroyed before a new one is created, so only one is
                    // ever alive.
                    this.speechRecognizer.destroy();
                }
                this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this.activity);
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                // Recognition language is fixed to US English.
                intent.putExtra("android.speech.extra.LANGUAGE", "en-US");
                intent.putExtra("calling_package", "com.domain.app");
                // Streamed audio is stopped and released before recognition begins. Feedback clips
                // are not affected.
                stopPlayer();
                // The listener has to be attached before startListening, because recognition
                // events only reach the registered listener.
                this.speechRecognizer.setRecognitionListener(this.recognitionListener);
                this.speechRecognizer.startListening(intent);
            } else {
                // The request code comes from getPermissionRequestCode. The result is delivered to the
                // activity, and listening does not start here.
                ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.RECORD_AUDIO}, this.activity.getPermissionRequestCode());
            }
        } catch (Exception unused) {
            // A failure at any step stops the current recognizer and reports onPause, if one is
            // held.
            stopListening();
        }
    }

    private final Callback callBack;
    private MediaPlayer mediaPlayer;
    private final RecognitionListener recognitionListener;
    private SpeechRecognizer speechRecognizer;

    /**
     * onSpeechResult may fire several times for one result set, and onPause fires only when
     * stopListening finds a recognizer.
     */
    public interface Callback {
        void onPause();

        void onPlaybackEnded();

        void onPlaybackReady();

        void onSpeechResult(String str);
    }
}
