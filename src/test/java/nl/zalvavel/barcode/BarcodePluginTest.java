/*
 * Drives scanBarcode on the barcode channel through Example's script and compares the printed
 * lines. A scan with the camera permission starts the scanner activity and leaves the call
 * pending. The code is answered only after the same code appears in two frames, back answers null,
 * and a denied or dismissed camera permission also answers null.
 */
package nl.zalvavel.barcode;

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
public class BarcodePluginTest {
    private static final String STARTS = "starts nl.zalvavel.barcode.BarcodeScannerActivity";
    private static final String PENDING = "barcode scanBarcode -> (pending)";
    private static final String SCAN = "call barcode scanBarcode";

    /**
     * Grants CAMERA before Example starts the app, so scanBarcode opens the scanner at once
     * instead of asking.
     */
    private static List<String> scanWithCamera(String... lines) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return new Example().run(lines);
    }

    @Test
    public void aCodeSeenTwiceGoesBackToDart() {
        assertEquals(List.of(STARTS, PENDING, "barcode scanBarcode -> MYPANEL-1583"),
                scanWithCamera(SCAN, "show example/qr.png", "show example/qr.png"));
    }

    @Test
    public void aCodeSeenOnceIsNotAnswered() {
        assertEquals(List.of(STARTS, PENDING), scanWithCamera(SCAN, "show example/qr.png", "show example/other-qr.png"));
    }

    @Test
    public void backAnswersNull() {
        assertEquals(List.of(STARTS, PENDING, "barcode scanBarcode -> null"), scanWithCamera(SCAN, "back"));
    }

    @Test
    public void theCameraPermissionIsAskedForAndDenialOrDismissalAnswersNull() {
        String asks = "asks permission android.permission.CAMERA";
        String none = "barcode scanBarcode -> null";
        // After allow, the scanner starts and the third call stays pending, so no third answer
        // follows.
        assertEquals(List.of(asks, PENDING, none, asks, PENDING, none, asks, PENDING, STARTS),
                new Example().run(SCAN, "dismiss", SCAN, "deny", SCAN, "allow"));
    }
}
