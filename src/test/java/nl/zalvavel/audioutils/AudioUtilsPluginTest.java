package nl.zalvavel.audioutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(List.of(
                "audio_utils startRecording -> true",
                "audio_utils getState -> recording",
                "audio_utils getAmplitude -> 0.0",
                "audio_utils stop -> {contentType=audio/m4a, duration=1200, path=target/rec.m4a}",
                "audio_utils getState -> null"), new Example().run(
                "call audio_utils startRecording path=target/rec.m4a",
                "call audio_utils getState",
                "call audio_utils getAmplitude",
                "wait 1200",
                "call audio_utils stop",
                "call audio_utils getState"));
    }

    @Test
    public void aDeniedMicrophoneRecordsNothing() {
        assertEquals(List.of(
                "asks permission android.permission.RECORD_AUDIO",
                "audio_utils startRecording -> (pending)",
                "audio_utils startRecording -> false",
                "audio_utils getAmplitude -> -1.0",
                "audio_utils getState -> null",
                "audio_utils stop -> {path=target/rec.m4a}"), new Example().run(
                "call audio_utils startRecording path=target/rec.m4a",
                "deny",
                "call audio_utils getAmplitude",
                "call audio_utils getState",
                "call audio_utils stop"));
    }

    @Test
    public void detailsGiveTheFilesDuration() {
        assertEquals(List.of("audio_utils getAudioDetails -> {duration=2000, path=example/two-seconds.wav}"),
                new Example().run("call audio_utils getAudioDetails path=example/two-seconds.wav"));
    }

    @Test
    public void playingEndsWithFinishedPlaying() {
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
