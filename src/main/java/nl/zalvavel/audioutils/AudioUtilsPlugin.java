/*
 * Bridges a Flutter method channel named "audio_utils" to Android's MediaRecorder and MediaPlayer,
 * so Dart code can record the microphone to an M4A file, play a file back, poll amplitude and
 * state, and read a file's duration. onMethodCall dispatches every Dart call, and at most one
 * recorder and one player live in fields at a time. stop() releases both and serves the stop call,
 * playback completion, the duration probe and engine detach. Recording first needs microphone
 * permission; when it is missing, the work is parked in micPermissionContinuation and resumed from
 * onRequestPermissionsResult. Recording and player set-up both use the attached activity.
 */
package nl.zalvavel.audioutils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AudioUtilsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener, ActivityAware {
    private static final String TAG = AudioUtilsPlugin.class.getCanonicalName();
    /**
     * Request code passed to requestPermissions so onRequestPermissionsResult can tell this
     * plugin's microphone request apart from others delivered to the same activity.
     */
    private static final int AUDIO_REQUEST_ID = 987456745;

    private @Nullable
    Activity activity;
    private @Nullable
    MethodChannel channel;

    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * Output path given to the last startRecording call; the stop call returns it as "path".
     */
    private String file;
    /**
     * Set to "audio/m4a" once a recorder is configured and never cleared, so later stop and
     * getAudioDetails answers carry it.
     */
    private String contentType;
    /**
     * Wall-clock milliseconds at the last startRecording call, taken before any permission wait;
     * the stop call reports now minus this as the recording duration.
     */
    private long start;

    /**
     * Read together with mediaRecorder by getAmplitude and getState, and guards
     * mediaRecorder.stop() in stop().
     */
    private boolean recording;

    /**
     * Pending recording work while the permission dialog is open. It clears itself when run, and a
     * second startRecording before the answer replaces it, so only the latest call's result is
     * answered.
     */
    private @Nullable
    Runnable micPermissionContinuation;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "audio_utils");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Releases any player or recorder so no native resources outlive the engine; stop() copes
        // with a null activity.
        channel.setMethodCallHandler(null);
        stop();
    }


    /**
     * An existing player is reused as is: a new uri and listener are ignored until stop() releases
     * it. The listener is set before prepare() so it is in place when preparation finishes. Returns
     * false, with no player kept, when the file cannot be read.
     */
    private boolean initPlayer(Uri uri, MediaPlayer.OnPreparedListener listener) {
        if (this.mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(listener);
                mediaPlayer.setDataSource(activity, uri);
                mediaPlayer.prepare();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                mediaPlayer.release();
                mediaPlayer = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Completion is reported through onCompletionListener. That happens either when playback ends
     * or at once if start() did not leave the player playing. Returns false when the file cannot
     * be read.
     */
    private boolean startPlaying(@NonNull Uri uri, final MediaPlayer.OnCompletionListener onCompletionListener) {
        return initPlayer(uri, new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                AudioUtilsPlugin.this.mediaPlayer.start();
                // Only wait for completion if playback actually started; otherwise report completion right away
                if (AudioUtilsPlugin.this.mediaPlayer.isPlaying()) {
                    AudioUtilsPlugin.this.mediaPlayer.setOnCompletionListener(onCompletionListener);
                } else {
                    onCompletionListener.onCompletion(AudioUtilsPlugin.this.mediaPlayer);
                }
            }
        });
    }

    /**
     * Answers true once recording runs or a recorder already exists, and false when permission is
     * refused or prepare() fails. With permission already granted everything happens
     * synchronously; otherwise the answer waits for the permission callback.
     */
    private void startRecording(final MethodChannel.Result result) {
        Log.i(TAG, "startRecording 1");
        start = System.currentTimeMillis();

        this.micPermissionContinuation = new Runnable() {
            @Override
            public void run() {
                AudioUtilsPlugin.this.micPermissionContinuation = null;
                if (ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "no mic permission");
                    result.success(false);
                    return;
                }
                // An existing recorder is left untouched and the call still answers true, so
                // repeated starts neither restart it nor change its output file.
                if (mediaRecorder == null) {
                    // The screen is kept on for the whole recording; the prepare failure below and
                    // stop() both clear the flag again when they drop the recorder.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mediaRecorder = new MediaRecorder();
                    // Mono AAC in an MPEG-4 container at 32000 samples per second and 64000 bits
                    // per second, about 8000 bytes of audio per second of recording.
                    mediaRecorder.setAudioChannels(1);
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFile(file);
                    mediaRecorder.setAudioSamplingRate(32000);
                    mediaRecorder.setAudioEncodingBitRate(64000);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    contentType = "audio/m4a";
                    try {
                        mediaRecorder.prepare();
                    } catch (IOException e) {
                        Log.e(TAG, "prepare() failed");
                        mediaRecorder.release();
                        mediaRecorder = null;
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        result.success(false);
                        return;
                    }
                    mediaRecorder.start();
                    recording = true;
                }
                result.success(true);
            }
        };

        // Without permission the call returns without answering; the Dart result is completed
        // later by the continuation, run from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                    AUDIO_REQUEST_ID);
            return;
        } else {
            micPermissionContinuation.run();
        }

        Log.i(TAG, "startRecording 2");
    }

    @Override
    public void onMethodCall(MethodCall call, @NonNull final MethodChannel.Result result) {
        if (call.method.equals("startPlaying")) {
            String path = call.argument("path");
            // The Dart result only says whether the file opened. The end of playback arrives
            // separately as a "finishedPlaying" call on the channel, after which stop() releases
            // the player and also any recorder.
            boolean opened = startPlaying(Uri.fromFile(new File(path)), new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    channel.invokeMethod("finishedPlaying", null);
                    stop();
                }
            });
            if (opened) {
                result.success(null);
            } else {
                result.error("startPlaying", "cannot read " + path, null);
            }

        } else if (call.method.equals("startRecording")) {
            // Stored before the permission check so the path is in place when the continuation
            // configures the recorder.
            file = call.argument("path");
            startRecording(result);

        } else if (call.method.equals("getAmplitude")) {
            if (mediaRecorder != null && recording) {
                // getMaxAmplitude gives the peak since the previous call, at most 32767, so values
                // fall between 0 and about 0.82; a peak of 20000 yields 0.5. -1.0 means nothing is
                // being recorded.
                result.success(mediaRecorder.getMaxAmplitude() / 40000.0);
            } else {
                result.success(-1.0);
            }

        } else if (call.method.equals("getState")) {
            // Playback is checked first, so a player that plays during a recording is reported as
            // "playing"; a prepared but not playing player with no recording gives null.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                result.success("playing");
            } else if (mediaRecorder != null && recording) {
                result.success("recording");
            } else {
                result.success(null);
            }

        } else if (call.method.equals("stop")) {
            Map<String, Object> map = new HashMap<>();
            // Duration comes from the recorder if one exists, else from the player. Recording time
            // is wall-clock milliseconds since startRecording, e.g. start 1000 and now 4500 give
            // 3500, while the player gives the file's own length in milliseconds.
            if (mediaRecorder != null) {
                long now = System.currentTimeMillis();
                if (start > 0) {
                    map.put("duration", now - start);
                }
            } else if (mediaPlayer != null) {
                map.put("duration", mediaPlayer.getDuration());
            }
            // path is the last recording path, even when a player is being stopped.
            map.put("path", file);
            if (contentType != null) {
                map.put("contentType", contentType);
            }
            // The values are read before stop() because it releases the recorder and player they
            // come from.
            stop();
            result.success(map);

        } else if (call.method.equals("getAudioDetails")) {
            // Uses the shared player slot. A player already in it, such as one that plays, is set
            // aside and put back once stop() has released the measuring one. contentType comes from
            // the last recording, not from this file.
            final String path = call.argument("path");
            final MediaPlayer playing = mediaPlayer;
            mediaPlayer = null;
            // we need to init a mediaplayer, to get the audio duration
            boolean opened = initPlayer(Uri.fromFile(new File(path)), new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("duration", AudioUtilsPlugin.this.mediaPlayer.getDuration());
                    map.put("path", path);
                    if (contentType != null) {
                        map.put("contentType", contentType);
                    }
                    stop();
                    AudioUtilsPlugin.this.mediaPlayer = playing;
                    result.success(map);
                }
            });
            // initPlayer has already released the failed player, so the one set aside goes back
            // into the slot.
            if (!opened) {
                mediaPlayer = playing;
                result.error("getAudioDetails", "cannot read " + path, null);
            }

        } else {
            result.notImplemented();
        }
    }

    /**
     * Can be called with nothing active, since each part is skipped when its field is null. The
     * recorder's stop() throws a RuntimeException when nothing usable was recorded; that is logged
     * so the release below still runs.
     */
    private void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaRecorder != null) {
            if (recording) {
                // Cleared before stopping so a throwing stop() still leaves the flag false.
                recording = false;
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    Log.e(TAG, "stop: " + e.getMessage(), e);
                }
            }
            mediaRecorder.release();
            mediaRecorder = null;
            recording = false;
            // activity may already be null when this runs from onDetachedFromEngine after the
            // activity has detached.
            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The continuation runs whatever the user chose; it checks the permission again itself and
        // answers false when it was refused.
        if (requestCode == AUDIO_REQUEST_ID) {
            if (micPermissionContinuation != null) {
                micPermissionContinuation.run();
            }

            // Index 0 is the microphone, the only permission requested. An interrupted dialog gives
            // none.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Registering for permission results is what lets a parked startRecording resume; the
        // config-change reattach below does the same with the new activity.
        activity = binding.getActivity();
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }
}
