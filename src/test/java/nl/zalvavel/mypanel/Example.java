/*
 * Turns a script of one command per line into actions on MainActivity running under Robolectric,
 * and records everything that comes back as lines in out. A call line goes to a channel's handler
 * through DartExecutor with an Answer that prints the result. setDartSide prints the calls that
 * plugins make back to Dart. After each command, settle idles the main looper, passes a finished
 * front activity's result back to MainActivity, and picks up a permission request or a started
 * activity, which later allow, deny, dismiss, show and back lines act on.
 */
package nl.zalvavel.mypanel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The example: plays the app's Dart side from a script, with Robolectric as the device (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** What the example has printed, a line each. */
    public final List<String> out = new ArrayList<>();
    /**
     * The app's activity, built in start. Every permission and activity result is delivered to it.
     */
    public ActivityController<MainActivity> main;
    /**
     * The activity MainActivity started for a result, such as the scanner; null when none is open.
     * back prefers it, and show needs it.
     */
    private ActivityController<? extends Activity> front;
    /**
     * The intent that started front, kept so that front's result goes back to MainActivity under
     * the same request.
     */
    private Intent frontIntent;
    /**
     * The last permission request MainActivity made, which allow, deny and dismiss answer. Before
     * any request it is null, and allow or deny then end in an error line.
     */
    private Intent permissionIntent;

    /**
     * Runs the file named by the script system property and prints each output line to standard
     * output.
     */
    @Test
    public void run() throws IOException {
        run(Files.readAllLines(Paths.get(System.getProperty("script"))).toArray(new String[0]));
        out.forEach(System.out::println);
    }

    /** Starts the app, runs the lines and gives what they printed. */
    public List<String> run(String... lines) {
        start();
        for (String line : lines) {
            exec(line);
        }
        return out;
    }

    private void start() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registers one back-facing camera with id 0, turned 90 degrees, so the scanner and show
        // can open a camera.
        ShadowCamera.addCameraInfo(0, info);
        // The screen draws its frames without using up the clock, so that only a wait moves it.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // setup takes the activity through create, start and resume, so both plugins are added and
        // attached before any script line runs.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // A call a plugin makes on Dart prints as channel, method, "<-" and the arguments, for
        // example "audio_utils finishedPlaying <- null".
        main.get().getFlutterEngine().getDartExecutor().setDartSide(
                (channel, call) -> out.add(channel + " " + call.method + " <- " + text(call.arguments)));
    }

    private void exec(String line) {
        // A blank line gives the single word "", which the first case skips without even settling.
        String[] words = line.trim().split("\\s+");
        Answer answer = null;
        try {
            switch (words[0]) {
                case "":
                    return;
                case "call":
                    answer = call(words);
                    break;
                case "allow":
                case "deny":
                    // Both answer the last permission request, with a grant or a denial for each
                    // permission in it.
                    answerPermission(words[0].equals("allow"));
                    break;
                case "dismiss":
                    // A dismissed dialog returns RESULT_CANCELED with no data for the request
                    // intent, so no permission results come back with it.
                    shadowOf(main.get()).receiveResult(permissionIntent, Activity.RESULT_CANCELED, null);
                    break;
                case "show":
                    show(ImageIO.read(new File(words[1])));
                    break;
                case "back":
                    (front != null ? front : main).get().onBackPressed();
                    break;
                case "wait":
                    // Only here does the clock move: everything scheduled within the given
                    // milliseconds runs, for example the end of a 1000 ms playback on "wait 1000".
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                    break;
                default:
                    // Lines starting with # are comments. Any other unknown word becomes an error
                    // line.
                    if (!words[0].startsWith("#")) {
                        throw new IllegalArgumentException("unknown command");
                    }
            }
            // Settling after every command makes answers, started activities and permission
            // requests print before the next line runs.
            settle();
        } catch (Exception e) {
            // A failure in the command or in settle prints with its line, and the script goes on
            // with the next line.
            out.add("error in line '" + line + "': " + e);
        }
        // A call that has not answered by the end of its line, for example one waiting on a dialog
        // or the scanner, prints as pending. Its answer prints later, when it comes.
        if (answer != null && !answer.answered) {
            out.add(answer.call + " -> (pending)");
        }
    }

    /**
     * words[1] is the channel, words[2] the method, and each later word a key=value argument whose
     * value stays a string.
     */
    private Answer call(String[] words) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (String word : Arrays.asList(words).subList(3, words.length)) {
            String[] pair = word.split("=", 2);
            // A word without "=" has no pair[1], so the line ends as an error.
            arguments.put(pair[0], pair[1]);
            if (pair[0].equals("path")) {
                // Each path argument is registered with the media player before the call, so the
                // plugin finds the file's duration or fails to open it.
                addMedia(new File(pair[1]));
            }
        }
        Answer answer = new Answer(words[1] + " " + words[2]);
        main.get().getFlutterEngine().getDartExecutor().callFromDart(words[1],
                new MethodCall(words[2], arguments.isEmpty() ? null : arguments), answer);
        return answer;
    }

    /** Tells the media player the file's duration, read from the WAV file; a missing file fails to open. */
    private static void addMedia(File file) throws Exception {
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        if (!file.exists()) {
            // A missing file is registered to throw this IOException when opened, which the plugin
            // answers as an error.
            ShadowMediaPlayer.addException(source, new IOException("no file " + file));
            return;
        }
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(file)) {
            // Duration in ms is frames × 1000 ÷ frame rate, rounded; for example, 44100 frames at
            // 44100 Hz give 1000. The 0 that follows means preparing takes no time.
            int ms = Math.round(audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
    }

    /** The user answers the permission dialog; its result goes back to the activity as on a device. */
    private void answerPermission(boolean allow) {
        // The names come from the request itself, so the answer covers exactly the permissions
        // that were asked.
        String[] permissions = permissionIntent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (allow) {
            // The app's permission state changes as well, so later permission checks see the same
            // grant or denial.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        // Every permission gets the same result; for example, two names with allow give {GRANTED,
        // GRANTED}.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // MainActivity gets the result for the request intent with the names and one result per
        // name, as the system dialog would send them.
        shadowOf(main.get()).receiveResult(permissionIntent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The camera sees the picture, in grey levels in the middle of a white preview frame, for one frame. */
    private void show(BufferedImage picture) {
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Frame size is that of a YUV 4:2:0 frame: width × height luma bytes plus half as many
        // chroma bytes. A 640 by 480 preview, for example, gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 makes the preview white around the picture. Only luma bytes in the
        // picture's area are overwritten below.
        Arrays.fill(frame, (byte) 255);
        int left = (size.width - picture.getWidth()) / 2;
        // The picture is centred, so it must fit inside the preview size.
        int top = (size.height - picture.getHeight()) / 2;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y);
                // Grey uses the weights 0.299, 0.587 and 0.114 in integer thousandths. Pure red
                // (255, 0, 0) gives 299 × 255 / 1000 = 76.
                int grey = (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
                frame[(top + y) * size.width + left + x] = (byte) grey;
            }
        }
        // The frame goes straight to the scanner view's preview callback, as one camera frame
        // would.
        scannerView().onPreviewFrame(frame, camera);
    }

    private ZXingScannerView scannerView() {
        // Takes the scanner view as the first child of front's content view, so front must be
        // showing such a view.
        return (ZXingScannerView) ((ViewGroup) front.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Lets the device do what follows a command: results, a started activity or a permission dialog. */
    private void settle() throws Exception {
        // Runs everything already due on the main looper without moving the clock.
        shadowOf(getMainLooper()).idle();
        // A front activity that has called finish is destroyed and cleared. MainActivity then
        // receives its result code and intent under the intent that started it, as when returning
        // from it on a device.
        if (front != null && front.get().isFinishing()) {
            ShadowActivity finished = shadowOf(front.get());
            front.pause().stop().destroy();
            front = null;
            shadowOf(main.get()).receiveResult(frontIntent, finished.getResultCode(), finished.getResultIntent());
            // Idling again runs what the result set off, such as the plugin's answer to
            // scanBarcode.
            shadowOf(getMainLooper()).idle();
        }
        // Takes the next activity MainActivity started for a result since the last check; null
        // when there is none.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        // A permission request is not run as an activity. It is kept for allow, deny or dismiss
        // and printed as "asks permission" with its names.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            permissionIntent = started.intent;
            out.add("asks permission " + String.join(", ",
                    permissionIntent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            return;
        }
        frontIntent = started.intent;
        String name = frontIntent.getComponent().getClassName();
        out.add("starts " + name);
        // Any other started activity is built from the intent's class name and set up, and becomes
        // front.
        front = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), frontIntent).setup();
        // The scanner view opens the camera on its own thread and then shows the preview.
        for (int i = 0; i < 500 && scannerView().getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static String text(Object value) {
        // Maps print with their keys sorted, so the output is stable: contentType, duration, path.
        return String.valueOf(value instanceof Map ? new TreeMap<>((Map<?, ?>) value) : value);
    }

    /**
     * The result handed with each call. It prints one line for whichever of success, error or
     * notImplemented the plugin uses.
     */
    private class Answer implements MethodChannel.Result {
        final String call;
        /**
         * Set by any of the three answers; exec prints a call as pending while this is false.
         */
        boolean answered;

        Answer(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            answered = true;
            out.add(call + " -> " + text(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            // errorDetails is not printed.
            out.add(call + " -> error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answered = true;
            out.add(call + " -> not implemented");
        }
    }
}
