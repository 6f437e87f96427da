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

    private static List<String> scanWithCamera(String... lines) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String[] script = new String[lines.length + 1];
        script[0] = "call barcode scanBarcode";
        System.arraycopy(lines, 0, script, 1, lines.length);
        return new Example().run(script);
    }

    @Test
    public void aCodeSeenTwiceGoesBackToDart() {
        assertEquals(List.of(STARTS, PENDING, "barcode scanBarcode -> MYPANEL-1583"),
                scanWithCamera("show example/qr.png", "show example/qr.png"));
    }

    @Test
    public void aCodeSeenOnceIsNotAnswered() {
        assertEquals(List.of(STARTS, PENDING), scanWithCamera("show example/qr.png", "show example/other-qr.png"));
    }

    @Test
    public void backAnswersNull() {
        assertEquals(List.of(STARTS, PENDING, "barcode scanBarcode -> null"), scanWithCamera("back"));
    }

    @Test
    public void theCameraPermissionIsAskedForAndDenialAnswersNull() {
        String asks = "asks permission android.permission.CAMERA";
        assertEquals(List.of(asks, PENDING, "barcode scanBarcode -> null", asks, PENDING, STARTS),
                new Example().run("call barcode scanBarcode", "deny", "call barcode scanBarcode", "allow"));
    }
}
