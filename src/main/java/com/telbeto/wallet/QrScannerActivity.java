/*
 * Screen that scans one QR code through a DecoratedBarcodeView and hands the decoded result to a
 * SecureStorage callback. If camera permission is missing or the scanner view cannot be set up, it
 * shows a toast and ends with RESULT_CANCELED. The camera preview is resumed in onResume and
 * paused in onPause.
 */
package com.telbeto.wallet;

import app.wallet.SecureStorage;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class QrScannerActivity extends Activity {

    public DecoratedBarcodeView scannerView;
    public boolean scanning;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission is only checked here, not requested, so without it the activity simply ends
        // canceled.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.camera_permission_needed), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            // finish() does not stop onCreate, so this return keeps the scanner from being built
            // after a refusal.
            return;
        }
        try {
            scannerView = new DecoratedBarcodeView(this);
            scannerView.setStatusText(getString(R.string.scan_qr_prompt));
            // decodeSingle delivers a single scan result to the SecureStorage instance.
            scannerView.decodeSingle(new SecureStorage(this));
            setContentView(scannerView);
        } catch (RuntimeException err) {
            Toast.makeText(this, getString(R.string.camera_open_failed), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // scannerView stays null when onCreate bailed out, and this guard avoids calling resume on
        // it.
        if (scannerView != null) {
            try {
                scannerView.resume();
            } catch (RuntimeException err) {
                Toast.makeText(this, getString(R.string.camera_open_failed), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public final void onPause() {
        // Pausing before super.onPause stops the camera preview as the activity leaves the
        // foreground.
        if (scannerView != null) scannerView.pause();
        super.onPause();
    }

}
