/*
 * Exposes a "barcode" method channel whose scanBarcode call opens BarcodeScannerActivity and
 * answers Dart with the scanned text, or null when the scan is cancelled or camera permission is
 * refused. The Dart result is kept in a field between the call and the callback that ends it.
 * onRequestPermissionsResult starts the scanner or answers null, and onActivityResult answers with
 * the code. The plugin registers itself for both callbacks each time it attaches to an activity.
 */
package nl.zalvavel.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class BarcodePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener,
        PluginRegistry.RequestPermissionsResultListener, ActivityAware {
    private MethodChannel channel;
    /**
     * The one outstanding Dart call. Each new call overwrites it, and it is set to null once
     * answered so a later callback cannot answer it twice.
     */
    private @Nullable
    MethodChannel.Result result;
    private @Nullable
    Activity activity;

    /**
     * Plugin registration.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "barcode");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        result = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        this.result = result;
        if (call.method.equals("scanBarcode")) {
            // When permission is missing, the call stays unanswered until
            // onRequestPermissionsResult decides.
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);

            } else {
                startScanner();
            }
        } else {
            result.notImplemented();
        }
    }

    private void startScanner() {
        if (activity != null) {
            // The permission request code doubles as the activity request code, which
            // onActivityResult checks. Without an activity nothing is launched and the result
            // stays pending.
            activity.startActivityForResult(new Intent(activity, BarcodeScannerActivity.class), MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A finished scan carries the text under "code". A cancelled scanner returns no Intent, so
        // null is answered.
        if (this.result != null) {
            if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && data != null) {
                result.success(data.getStringExtra("code"));
            } else {
                result.success(null);
            }
        }
        result = null;
        // Returning false leaves the result available to other listeners on the activity.
        return false;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // Index 0 is the camera, the only permission requested. A denial answers null, the
                // same as a cancelled scan. An interrupted dialog gives no results.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanner();
                    return true;

                } else if (result != null) {
                    result.success(null);
                    result = null;

                }
                break;
        }

        return false;
    }

    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }
}
