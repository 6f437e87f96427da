/*
 * Drives the audio_utils channel through Example's script and compares the exact printed lines for
 * recording, playing and reading audio details. Lines with "->" are answers to Dart's calls, and
 * lines with "<-" are calls the plugin makes on Dart. Only a wait line moves the main looper's
 * clock, so recorded durations and the end of playback follow the waits.
 */
package nl.zalvavel.audioutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import nl.zalvavel.mypanel.Example;

@RunWith(RobolectricTestRunner.class)
public class AudioUtilsPluginTest {
    @Test
    public void recordsUntilStopped() {
        // Granting RECORD_AUDIO before the app starts lets startRecording answer true at once,
        // with no permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Example example = new Example();
        // The stopped recording's duration is 1200 because the single wait of 1200 ms is the only
        // thing that moves the clock.
        assertEquals(List.of(
                "audio_utils startRecording -> true",
                "audio_utils getState -> recording",
                "audio_utils getAmplitude -> 0.0",
                "audio_utils stop -> {contentType=audio/m4a, duration=1200, path=target/rec.m4a}",
                "audio_utils getState -> null"), example.run(
                "call audio_utils startRecording path=target/rec.m4a",
                "call audio_utils getState",
                "call audio_utils getAmplitude",
                "wait 1200",
                "call audio_utils stop",
                "call audio_utils getState"));
        // After stop, the main window must no longer carry the keep-screen-on flag.
        assertEquals(0, example.main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aDeniedOrDismissedMicrophoneRecordsNothing() {
        String asks = "asks permission android.permission.RECORD_AUDIO";
        String pending = "audio_utils startRecording -> (pending)";
        // Dismissing and denying each print the permission request, leave the call pending and
        // then answer false. With nothing recording, amplitude is -1.0, state is null, and stop
        // gives back only the path.
        assertEquals(List.of(asks, pending, "audio_utils startRecording -> false",
                asks, pending, "audio_utils startRecording -> false",
                "audio_utils getAmplitude -> -1.0",
                "audio_utils getState -> null",
                "audio_utils stop -> {path=target/rec.m4a}"), new Example().run(
                "call audio_utils startRecording path=target/rec.m4a",
                "dismiss",
                "call audio_utils startRecording path=target/rec.m4a",
                "deny",
                "call audio_utils getAmplitude",
                "call audio_utils getState",
                "call audio_utils stop"));
    }

    @Test
    public void unreadableFilesAnswerAnErrorAndDetailsLeavePlayingAlone() {
        // Both calls on the missing file answer an error. The one-second file starts playing and
        // answers null. Reading the two-second file's details answers 2000, the duration Example
        // reads from its WAV data, and does not stop the playing file.
        assertEquals(List.of(
                "audio_utils startPlaying -> error startPlaying: cannot read example/none.wav",
                "audio_utils getAudioDetails -> error getAudioDetails: cannot read example/none.wav",
                "audio_utils startPlaying -> null",
                "audio_utils getAudioDetails -> {duration=2000, path=example/two-seconds.wav}",
                "audio_utils getState -> playing"), new Example().run(
                "call audio_utils startPlaying path=example/none.wav",
                "call audio_utils getAudioDetails path=example/none.wav",
                "call audio_utils startPlaying path=example/one-second.wav",
                "call audio_utils getAudioDetails path=example/two-seconds.wav",
                "call audio_utils getState"));
    }

    @Test
    public void playingEndsWithFinishedPlaying() {
        // one-second.wav lasts 1000 ms by Example's reading. After 900 ms it still plays, and
        // after another 100 ms the plugin calls finishedPlaying on Dart and the state is null.
        assertEquals(List.of(
                "audio_utils startPlaying -> null",
                "audio_utils getState -> playing",
                "audio_utils getState -> playing",
                "audio_utils finishedPlaying <- null",
                "audio_utils getState -> null"), new Example().run(
                "call audio_utils startPlaying path=example/one-second.wav",
                "call audio_utils getState",
                "wait 900",
                "call audio_utils getState",
                "wait 100",
                "call audio_utils getState"));
    }
}
