/*
 * Full-screen camera activity that decodes barcodes with a ZXingScannerView and returns to its
 * caller the first code seen twice, as the "code" extra with RESULT_OK. The camera runs only
 * between onResume and onPause, and this activity registers itself as the result handler on every
 * resume.
 */
package nl.zalvavel.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.Result;

import java.util.HashSet;
import java.util.Set;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler {
	private static final String TAG = BarcodeScannerActivity.class.getSimpleName();

	private ZXingScannerView mScannerView;
	/**
	 * Every code seen during this activity's life; any earlier code is accepted on its next
	 * sighting, so scans A, B, A return A.
	 */
	private Set<String> scannedCodes = new HashSet<>();

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		mScannerView = new ZXingScannerView(this);

		setContentView(mScannerView);
	}

	@Override
	public void onResume() {
		super.onResume();
		mScannerView.setResultHandler(this);
		mScannerView.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		Log.v(TAG, rawResult.getText());
		Log.v(TAG, rawResult.getBarcodeFormat().toString());

		// A code is only accepted once it has been scanned a second time
		if (scannedCodes.add(rawResult.getText())) {
			// The view pauses scanning after a result, so it is resumed to wait for the confirming
			// scan.
			mScannerView.resumeCameraPreview(this);
			return;
		}

		setResult(RESULT_OK, new Intent().putExtra("code", rawResult.getText()));
		finish();
	}
}
