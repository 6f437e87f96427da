/*
 * Registers the barcode and audio plugins with the Flutter engine while the main activity
 * configures it, so Dart calls on both channels reach them.
 */
package nl.zalvavel.mypanel;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import nl.zalvavel.audioutils.AudioUtilsPlugin;
import nl.zalvavel.barcode.BarcodePlugin;

public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new BarcodePlugin());
        flutterEngine.getPlugins().add(new AudioUtilsPlugin());
    }
}
